package com.torsabex.emonote.core.network;

import com.torsabex.emonote.feature.profile.data.ProfileApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

/**
 * Supplies ProfileApi from ApiModule using the shared Retrofit instance.
 */
public final class ApiModule_ProvideProfileApiFactory implements Factory<ProfileApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideProfileApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ProfileApi get() {
    return provideProfileApi(retrofitProvider.get());
  }

  public static ApiModule_ProvideProfileApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideProfileApiFactory(retrofitProvider);
  }

  /**
   * Throws if ApiModule.provideProfileApi returns null, so a ProfileApi is never injected as null.
   */
  public static ProfileApi provideProfileApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideProfileApi(retrofit));
  }
}
