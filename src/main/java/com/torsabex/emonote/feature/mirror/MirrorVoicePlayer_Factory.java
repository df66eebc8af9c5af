/*
 * Builds MirrorVoicePlayer from an Android Context. get fetches the Context from its provider on
 * each call and hands it to newInstance, which runs the constructor. create wraps the provider in
 * a new factory.
 */
package com.torsabex.emonote.feature.mirror;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MirrorVoicePlayer_Factory implements Factory<MirrorVoicePlayer> {
  private final Provider<Context> contextProvider;

  public MirrorVoicePlayer_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MirrorVoicePlayer get() {
    // Which Context arrives here, for example an application or an activity context, depends on
    // the provider this factory was built with.
    return newInstance(contextProvider.get());
  }

  public static MirrorVoicePlayer_Factory create(Provider<Context> contextProvider) {
    return new MirrorVoicePlayer_Factory(contextProvider);
  }

  public static MirrorVoicePlayer newInstance(Context context) {
    return new MirrorVoicePlayer(context);
  }
}
