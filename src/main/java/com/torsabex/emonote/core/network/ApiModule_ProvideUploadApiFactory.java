package com.torsabex.emonote.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

/**
 * Supplies UploadApi from ApiModule using the shared Retrofit instance.
 */
public final class ApiModule_ProvideUploadApiFactory implements Factory<UploadApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideUploadApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public UploadApi get() {
    return provideUploadApi(retrofitProvider.get());
  }

  public static ApiModule_ProvideUploadApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideUploadApiFactory(retrofitProvider);
  }

  /**
   * Throws if ApiModule.provideUploadApi returns null, so a UploadApi is never injected as null.
   */
  public static UploadApi provideUploadApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideUploadApi(retrofit));
  }
}
