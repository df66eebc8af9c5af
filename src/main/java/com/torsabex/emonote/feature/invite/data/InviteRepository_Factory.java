/*
 * Builds InviteRepository from an InviteApi. Each get call fetches the API from its provider and
 * passes it to newInstance, which calls the constructor. create only wraps the given provider in a
 * new factory.
 */
package com.torsabex.emonote.feature.invite.data;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InviteRepository_Factory implements Factory<InviteRepository> {
  private final Provider<InviteApi> apiProvider;

  public InviteRepository_Factory(Provider<InviteApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public InviteRepository get() {
    // The provider is asked again on every call, so this factory keeps no InviteApi of its own.
    return newInstance(apiProvider.get());
  }

  public static InviteRepository_Factory create(Provider<InviteApi> apiProvider) {
    return new InviteRepository_Factory(apiProvider);
  }

  public static InviteRepository newInstance(InviteApi api) {
    return new InviteRepository(api);
  }
}
