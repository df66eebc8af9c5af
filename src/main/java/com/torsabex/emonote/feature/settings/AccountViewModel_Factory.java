/*
 * Supplies AccountViewModel instances to Dagger from three providers: an auth repository, an auth
 * store and the tab bar visibility holder. Nothing is resolved until get(), which asks each
 * provider once per call and builds a fresh view model through newInstance. create() and the
 * constructor only keep the providers.
 */
package com.torsabex.emonote.feature.settings;

import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.feature.auth.data.AuthRepository;
import com.torsabex.emonote.feature.main.TabBarVisibility;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountViewModel_Factory implements Factory<AccountViewModel> {
  private final Provider<AuthRepository> repoProvider;

  private final Provider<AuthStore> authStoreProvider;

  private final Provider<TabBarVisibility> tabBarProvider;

  public AccountViewModel_Factory(Provider<AuthRepository> repoProvider,
      Provider<AuthStore> authStoreProvider, Provider<TabBarVisibility> tabBarProvider) {
    this.repoProvider = repoProvider;
    this.authStoreProvider = authStoreProvider;
    this.tabBarProvider = tabBarProvider;
  }

  @Override
  public AccountViewModel get() {
    // Each get() resolves all three providers anew, so the view model receives whatever instances
    // those providers currently return, whether shared or freshly built.
    return newInstance(repoProvider.get(), authStoreProvider.get(), tabBarProvider.get());
  }

  public static AccountViewModel_Factory create(Provider<AuthRepository> repoProvider,
      Provider<AuthStore> authStoreProvider, Provider<TabBarVisibility> tabBarProvider) {
    return new AccountViewModel_Factory(repoProvider, authStoreProvider, tabBarProvider);
  }

  /**
   * Static entry point that bypasses the providers, for callers that already hold the three
   * dependencies.
   */
  public static AccountViewModel newInstance(AuthRepository repo, AuthStore authStore,
      TabBarVisibility tabBar) {
    return new AccountViewModel(repo, authStore, tabBar);
  }
}
