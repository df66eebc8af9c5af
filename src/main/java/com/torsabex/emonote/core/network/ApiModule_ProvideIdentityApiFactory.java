/*
 * Supplies IdentityApi for dependency injection by resolving a Retrofit on each get() and passing
 * it to ApiModule.INSTANCE.provideIdentityApi.
 */
package com.torsabex.emonote.core.network;

import com.torsabex.emonote.core.identity.IdentityApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideIdentityApiFactory implements Factory<IdentityApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideIdentityApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public IdentityApi get() {
    return provideIdentityApi(retrofitProvider.get());
  }

  public static ApiModule_ProvideIdentityApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideIdentityApiFactory(retrofitProvider);
  }

  public static IdentityApi provideIdentityApi(Retrofit retrofit) {
    // checkNotNullFromProvides turns a null module result into a NullPointerException, so get()
    // returns a non-null IdentityApi or throws.
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideIdentityApi(retrofit));
  }
}
