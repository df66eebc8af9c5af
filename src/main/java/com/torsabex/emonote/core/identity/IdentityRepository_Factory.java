/*
 * Builds IdentityRepository around an IdentityApi for dependency injection. get() resolves the api
 * provider once per call and passes it through newInstance() to the constructor, so each get()
 * returns a new repository.
 */
package com.torsabex.emonote.core.identity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IdentityRepository_Factory implements Factory<IdentityRepository> {
  private final Provider<IdentityApi> apiProvider;

  public IdentityRepository_Factory(Provider<IdentityApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public IdentityRepository get() {
    return newInstance(apiProvider.get());
  }

  public static IdentityRepository_Factory create(Provider<IdentityApi> apiProvider) {
    return new IdentityRepository_Factory(apiProvider);
  }

  public static IdentityRepository newInstance(IdentityApi api) {
    return new IdentityRepository(api);
  }
}
