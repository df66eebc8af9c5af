/*
 * Supplies MusicApi for dependency injection by resolving a Retrofit on each get() and passing it
 * to ApiModule.INSTANCE.provideMusicApi.
 */
package com.torsabex.emonote.core.network;

import com.torsabex.emonote.feature.common.MusicApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideMusicApiFactory implements Factory<MusicApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideMusicApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MusicApi get() {
    return provideMusicApi(retrofitProvider.get());
  }

  public static ApiModule_ProvideMusicApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideMusicApiFactory(retrofitProvider);
  }

  public static MusicApi provideMusicApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so get()
    // returns a non-null MusicApi or throws.
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideMusicApi(retrofit));
  }
}
