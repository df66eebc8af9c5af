/*
 * Supplies InviteApi for dependency injection by taking a Retrofit from its provider on each get()
 * and handing it to ApiModule.INSTANCE.provideInviteApi.
 */
package com.torsabex.emonote.core.network;

import com.torsabex.emonote.feature.invite.data.InviteApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideInviteApiFactory implements Factory<InviteApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideInviteApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public InviteApi get() {
    return provideInviteApi(retrofitProvider.get());
  }

  public static ApiModule_ProvideInviteApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideInviteApiFactory(retrofitProvider);
  }

  public static InviteApi provideInviteApi(Retrofit retrofit) {
    // Throws a NullPointerException if the module returns null, so callers never receive a null
    // InviteApi.
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideInviteApi(retrofit));
  }
}
