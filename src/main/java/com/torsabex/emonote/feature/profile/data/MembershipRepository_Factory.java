/*
 * Creates MembershipRepository instances from a MembershipApi provider. create wraps the provider,
 * and get() fetches an api and passes it to newInstance, which calls the constructor. No
 * repository is cached in this factory.
 */
package com.torsabex.emonote.feature.profile.data;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MembershipRepository_Factory implements Factory<MembershipRepository> {
  private final Provider<MembershipApi> apiProvider;

  public MembershipRepository_Factory(Provider<MembershipApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public MembershipRepository get() {
    return newInstance(apiProvider.get());
  }

  public static MembershipRepository_Factory create(Provider<MembershipApi> apiProvider) {
    return new MembershipRepository_Factory(apiProvider);
  }

  public static MembershipRepository newInstance(MembershipApi api) {
    return new MembershipRepository(api);
  }
}
