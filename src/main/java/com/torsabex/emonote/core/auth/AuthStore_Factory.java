/*
 * Builds AuthStore from a TokenStore and a MainTabSelection for dependency injection. get()
 * resolves both providers on every call and hands them to newInstance(), which calls the AuthStore
 * constructor with the store first. create() only wraps the two providers.
 */
package com.torsabex.emonote.core.auth;

import com.torsabex.emonote.core.storage.TokenStore;
import com.torsabex.emonote.feature.main.MainTabSelection;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthStore_Factory implements Factory<AuthStore> {
  private final Provider<TokenStore> storeProvider;

  private final Provider<MainTabSelection> mainTabSelectionProvider;

  public AuthStore_Factory(Provider<TokenStore> storeProvider,
      Provider<MainTabSelection> mainTabSelectionProvider) {
    this.storeProvider = storeProvider;
    this.mainTabSelectionProvider = mainTabSelectionProvider;
  }

  @Override
  public AuthStore get() {
    // Both providers are read on each call, so whether AuthStore values share one TokenStore
    // depends on how the passed providers are scoped.
    return newInstance(storeProvider.get(), mainTabSelectionProvider.get());
  }

  public static AuthStore_Factory create(Provider<TokenStore> storeProvider,
      Provider<MainTabSelection> mainTabSelectionProvider) {
    return new AuthStore_Factory(storeProvider, mainTabSelectionProvider);
  }

  /**
   * Takes values that are already resolved, and passes them to the constructor unchanged and in
   * the same order.
   */
  public static AuthStore newInstance(TokenStore store, MainTabSelection mainTabSelection) {
    return new AuthStore(store, mainTabSelection);
  }
}
