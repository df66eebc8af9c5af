/*
 * Supplies MembershipApi for dependency injection by resolving a Retrofit on each get() and
 * passing it to ApiModule.INSTANCE.provideMembershipApi.
 */
package com.torsabex.emonote.core.network;

import com.torsabex.emonote.feature.profile.data.MembershipApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideMembershipApiFactory implements Factory<MembershipApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideMembershipApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MembershipApi get() {
    return provideMembershipApi(retrofitProvider.get());
  }

  public static ApiModule_ProvideMembershipApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideMembershipApiFactory(retrofitProvider);
  }

  public static MembershipApi provideMembershipApi(Retrofit retrofit) {
    // checkNotNullFromProvides rejects a null module result with a NullPointerException, so get()
    // returns a non-null MembershipApi or throws.
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideMembershipApi(retrofit));
  }
}
