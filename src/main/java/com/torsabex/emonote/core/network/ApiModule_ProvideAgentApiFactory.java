/*
 * Supplies AgentApi for dependency injection by taking a Retrofit from its provider and handing it
 * to ApiModule.INSTANCE.provideAgentApi.
 */
package com.torsabex.emonote.core.network;

import com.torsabex.emonote.feature.profile.data.AgentApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideAgentApiFactory implements Factory<AgentApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideAgentApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AgentApi get() {
    return provideAgentApi(retrofitProvider.get());
  }

  public static ApiModule_ProvideAgentApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideAgentApiFactory(retrofitProvider);
  }

  public static AgentApi provideAgentApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so
    // callers of get() never receive a null AgentApi.
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideAgentApi(retrofit));
  }
}
