/*
 * Assembles PushManager from seven dependencies: context, auth store, push API service, channel
 * registry, launcher badge helper, main-tab selection and call controller. Six of them are
 * resolved from their providers each time get() runs, while the CallController is handed over as a
 * Lazy wrapper, so PushManager holds a handle that asks for the controller only when it is first
 * used. create() stores the seven providers and newInstance forwards the already resolved values
 * in constructor order.
 */
package com.torsabex.emonote.core.push;

import android.content.Context;

import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.feature.main.MainTabSelection;
import com.torsabex.emonote.feature.service.CallController;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class PushManager_Factory implements Factory<PushManager> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthStore> authStoreProvider;

  private final Provider<PushApiService> pushApiProvider;

  private final Provider<PushChannelRegistry> channelsProvider;

  private final Provider<VivoLauncherBadge> vivoLauncherBadgeProvider;

  private final Provider<MainTabSelection> mainTabSelectionProvider;

  /**
   * Kept as a Provider and never called while PushManager is being constructed; get() turns it
   * into a Lazy instead.
   */
  private final Provider<CallController> callControllerProvider;

  public PushManager_Factory(Provider<Context> contextProvider,
      Provider<AuthStore> authStoreProvider, Provider<PushApiService> pushApiProvider,
      Provider<PushChannelRegistry> channelsProvider,
      Provider<VivoLauncherBadge> vivoLauncherBadgeProvider,
      Provider<MainTabSelection> mainTabSelectionProvider,
      Provider<CallController> callControllerProvider) {
    this.contextProvider = contextProvider;
    this.authStoreProvider = authStoreProvider;
    this.pushApiProvider = pushApiProvider;
    this.channelsProvider = channelsProvider;
    this.vivoLauncherBadgeProvider = vivoLauncherBadgeProvider;
    this.mainTabSelectionProvider = mainTabSelectionProvider;
    this.callControllerProvider = callControllerProvider;
  }

  @Override
  public PushManager get() {
    // DoubleCheck.lazy makes the first Lazy.get() ask callControllerProvider once and return that
    // same CallController afterwards; a new Lazy is built on every get(), so separate PushManager
    // instances do not share that cached controller.
    return newInstance(contextProvider.get(), authStoreProvider.get(), pushApiProvider.get(), channelsProvider.get(), vivoLauncherBadgeProvider.get(), mainTabSelectionProvider.get(), DoubleCheck.lazy(callControllerProvider));
  }

  public static PushManager_Factory create(Provider<Context> contextProvider,
      Provider<AuthStore> authStoreProvider, Provider<PushApiService> pushApiProvider,
      Provider<PushChannelRegistry> channelsProvider,
      Provider<VivoLauncherBadge> vivoLauncherBadgeProvider,
      Provider<MainTabSelection> mainTabSelectionProvider,
      Provider<CallController> callControllerProvider) {
    return new PushManager_Factory(contextProvider, authStoreProvider, pushApiProvider, channelsProvider, vivoLauncherBadgeProvider, mainTabSelectionProvider, callControllerProvider);
  }

  public static PushManager newInstance(Context context, AuthStore authStore,
      PushApiService pushApi, PushChannelRegistry channels, VivoLauncherBadge vivoLauncherBadge,
      MainTabSelection mainTabSelection, Lazy<CallController> callControllerProvider) {
    return new PushManager(context, authStore, pushApi, channels, vivoLauncherBadge, mainTabSelection, callControllerProvider);
  }
}
