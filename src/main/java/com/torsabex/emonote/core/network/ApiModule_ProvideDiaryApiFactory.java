/*
 * Supplies DiaryApi for dependency injection by taking a Retrofit from its provider on each get()
 * and handing it to ApiModule.INSTANCE.provideDiaryApi.
 */
package com.torsabex.emonote.core.network;

import com.torsabex.emonote.feature.diary.data.DiaryApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideDiaryApiFactory implements Factory<DiaryApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideDiaryApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DiaryApi get() {
    return provideDiaryApi(retrofitProvider.get());
  }

  public static ApiModule_ProvideDiaryApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideDiaryApiFactory(retrofitProvider);
  }

  public static DiaryApi provideDiaryApi(Retrofit retrofit) {
    // Throws a NullPointerException if the module returns null, so callers never receive a null
    // DiaryApi.
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideDiaryApi(retrofit));
  }
}
