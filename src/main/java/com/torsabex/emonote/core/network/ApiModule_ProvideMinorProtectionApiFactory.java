/*
 * Supplies MinorProtectionApi for dependency injection by taking a Retrofit from its provider on
 * each get() and handing it to ApiModule.INSTANCE.provideMinorProtectionApi.
 */
package com.torsabex.emonote.core.network;

import com.torsabex.emonote.core.identity.MinorProtectionApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideMinorProtectionApiFactory implements Factory<MinorProtectionApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideMinorProtectionApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MinorProtectionApi get() {
    return provideMinorProtectionApi(retrofitProvider.get());
  }

  public static ApiModule_ProvideMinorProtectionApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideMinorProtectionApiFactory(retrofitProvider);
  }

  public static MinorProtectionApi provideMinorProtectionApi(Retrofit retrofit) {
    // A null result from the module becomes a NullPointerException here, so callers such as a
    // factory that takes this api never receive null from get().
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideMinorProtectionApi(retrofit));
  }
}
