/*
 * Supplies PushApiService for dependency injection by taking a Retrofit from its provider on each
 * get() and handing it to ApiModule.INSTANCE.providePushApi.
 */
package com.torsabex.emonote.core.network;

import com.torsabex.emonote.core.push.PushApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvidePushApiFactory implements Factory<PushApiService> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvidePushApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PushApiService get() {
    return providePushApi(retrofitProvider.get());
  }

  public static ApiModule_ProvidePushApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvidePushApiFactory(retrofitProvider);
  }

  public static PushApiService providePushApi(Retrofit retrofit) {
    // Throws a NullPointerException if the module returns null, so callers never receive a null
    // PushApiService.
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.providePushApi(retrofit));
  }
}
