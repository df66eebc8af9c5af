/*
 * Supplies CsApi for dependency injection by resolving a Retrofit on each get() and passing it to
 * ApiModule.INSTANCE.provideCsApi.
 */
package com.torsabex.emonote.core.network;

import com.torsabex.emonote.feature.service.data.CsApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideCsApiFactory implements Factory<CsApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideCsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CsApi get() {
    return provideCsApi(retrofitProvider.get());
  }

  public static ApiModule_ProvideCsApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideCsApiFactory(retrofitProvider);
  }

  public static CsApi provideCsApi(Retrofit retrofit) {
    // checkNotNullFromProvides rejects a null module result with a NullPointerException, so get()
    // returns a non-null CsApi or throws.
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideCsApi(retrofit));
  }
}
