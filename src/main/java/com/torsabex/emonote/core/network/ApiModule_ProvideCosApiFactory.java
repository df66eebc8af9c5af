/*
 * Supplies CosApi for dependency injection by resolving a Retrofit on each get() and passing it to
 * ApiModule.INSTANCE.provideCosApi.
 */
package com.torsabex.emonote.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideCosApiFactory implements Factory<CosApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideCosApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CosApi get() {
    return provideCosApi(retrofitProvider.get());
  }

  public static ApiModule_ProvideCosApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideCosApiFactory(retrofitProvider);
  }

  public static CosApi provideCosApi(Retrofit retrofit) {
    // A null result from the module becomes a NullPointerException here rather than a null CosApi
    // handed to callers.
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideCosApi(retrofit));
  }
}
