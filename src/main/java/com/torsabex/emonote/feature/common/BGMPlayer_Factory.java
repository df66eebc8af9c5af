/*
 * Builds a BGMPlayer from a Context and a MusicApi, both supplied by providers. get resolves the
 * context first and then the music API, and passes both to newInstance. Each call runs the
 * BGMPlayer constructor again.
 */
package com.torsabex.emonote.feature.common;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BGMPlayer_Factory implements Factory<BGMPlayer> {
  private final Provider<Context> contextProvider;

  private final Provider<MusicApi> musicApiProvider;

  public BGMPlayer_Factory(Provider<Context> contextProvider, Provider<MusicApi> musicApiProvider) {
    this.contextProvider = contextProvider;
    this.musicApiProvider = musicApiProvider;
  }

  @Override
  public BGMPlayer get() {
    return newInstance(contextProvider.get(), musicApiProvider.get());
  }

  public static BGMPlayer_Factory create(Provider<Context> contextProvider,
      Provider<MusicApi> musicApiProvider) {
    return new BGMPlayer_Factory(contextProvider, musicApiProvider);
  }

  public static BGMPlayer newInstance(Context context, MusicApi musicApi) {
    return new BGMPlayer(context, musicApi);
  }
}
