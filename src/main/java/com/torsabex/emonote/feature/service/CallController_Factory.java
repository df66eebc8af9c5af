/*
 * Builds CallController from seven dependencies: CsRepository, CustomerWsClient, RtcClient,
 * BGMPlayer, MirrorVoicePlayer, AdvisorStore and the application Context. One provider is stored
 * per dependency. get() asks each provider for a value and passes the values in constructor order
 * to newInstance. create() and the static newInstance let callers build the factory, or the
 * controller itself, without an existing factory instance.
 */
package com.torsabex.emonote.feature.service;

import android.content.Context;

import com.torsabex.emonote.feature.common.BGMPlayer;
import com.torsabex.emonote.feature.mirror.MirrorVoicePlayer;
import com.torsabex.emonote.feature.service.data.CsRepository;
import com.torsabex.emonote.feature.service.data.CustomerWsClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CallController_Factory implements Factory<CallController> {
  private final Provider<CsRepository> csProvider;

  private final Provider<CustomerWsClient> wsProvider;

  private final Provider<RtcClient> rtcProvider;

  private final Provider<BGMPlayer> bgmProvider;

  private final Provider<MirrorVoicePlayer> mirrorVoiceProvider;

  private final Provider<AdvisorStore> advisorStoreProvider;

  private final Provider<Context> appContextProvider;

  public CallController_Factory(Provider<CsRepository> csProvider,
      Provider<CustomerWsClient> wsProvider, Provider<RtcClient> rtcProvider,
      Provider<BGMPlayer> bgmProvider, Provider<MirrorVoicePlayer> mirrorVoiceProvider,
      Provider<AdvisorStore> advisorStoreProvider, Provider<Context> appContextProvider) {
    this.csProvider = csProvider;
    this.wsProvider = wsProvider;
    this.rtcProvider = rtcProvider;
    this.bgmProvider = bgmProvider;
    this.mirrorVoiceProvider = mirrorVoiceProvider;
    this.advisorStoreProvider = advisorStoreProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public CallController get() {
    // The dependencies are resolved left to right on every call and nothing is kept here. Each
    // get() therefore builds a new CallController, using whatever instances the providers hand
    // out; with the unscoped AdvisorStore_Factory and RtcClient_Factory, that means a new store
    // and a new client each time.
    return newInstance(csProvider.get(), wsProvider.get(), rtcProvider.get(), bgmProvider.get(), mirrorVoiceProvider.get(), advisorStoreProvider.get(), appContextProvider.get());
  }

  public static CallController_Factory create(Provider<CsRepository> csProvider,
      Provider<CustomerWsClient> wsProvider, Provider<RtcClient> rtcProvider,
      Provider<BGMPlayer> bgmProvider, Provider<MirrorVoicePlayer> mirrorVoiceProvider,
      Provider<AdvisorStore> advisorStoreProvider, Provider<Context> appContextProvider) {
    return new CallController_Factory(csProvider, wsProvider, rtcProvider, bgmProvider, mirrorVoiceProvider, advisorStoreProvider, appContextProvider);
  }

  /**
   * The parameters map one-to-one, by position, onto CallController's constructor. A dependency
   * added there needs a provider field, a constructor parameter and a matching argument in get(),
   * create() and here.
   */
  public static CallController newInstance(CsRepository cs, CustomerWsClient ws, RtcClient rtc,
      BGMPlayer bgm, MirrorVoicePlayer mirrorVoice, AdvisorStore advisorStore,
      Context appContext) {
    return new CallController(cs, ws, rtc, bgm, mirrorVoice, advisorStore, appContext);
  }
}
