/*
 * Builds an AuthRepository from an AuthApi and an AuthStore, each taken from a Provider. create
 * captures the providers, and get resolves both on every call and passes them through newInstance,
 * so this factory caches no repository.
 */
package com.torsabex.emonote.feature.auth.data;

import com.torsabex.emonote.core.auth.AuthStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<AuthApi> apiProvider;

  private final Provider<AuthStore> authStoreProvider;

  public AuthRepository_Factory(Provider<AuthApi> apiProvider,
      Provider<AuthStore> authStoreProvider) {
    this.apiProvider = apiProvider;
    this.authStoreProvider = authStoreProvider;
  }

  @Override
  public AuthRepository get() {
    // api resolves before authStore, which matches the constructor order.
    return newInstance(apiProvider.get(), authStoreProvider.get());
  }

  public static AuthRepository_Factory create(Provider<AuthApi> apiProvider,
      Provider<AuthStore> authStoreProvider) {
    return new AuthRepository_Factory(apiProvider, authStoreProvider);
  }

  public static AuthRepository newInstance(AuthApi api, AuthStore authStore) {
    return new AuthRepository(api, authStore);
  }
}
