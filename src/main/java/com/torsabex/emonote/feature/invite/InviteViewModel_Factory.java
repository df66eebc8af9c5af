/*
 * Builds InviteViewModel instances for Dagger from four providers: an InviteRepository, a
 * DiaryCacheStore, a TabBarVisibility and an AuthStore. Each get call asks the providers for their
 * values in that order and passes them to newInstance, which calls the constructor. create wraps a
 * set of providers in a new factory. newInstance lets a caller that already holds the four
 * dependencies build the view model without any providers.
 */
package com.torsabex.emonote.feature.invite;

import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.feature.diary.data.DiaryCacheStore;
import com.torsabex.emonote.feature.invite.data.InviteRepository;
import com.torsabex.emonote.feature.main.TabBarVisibility;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InviteViewModel_Factory implements Factory<InviteViewModel> {
  private final Provider<InviteRepository> repoProvider;

  private final Provider<DiaryCacheStore> cacheProvider;

  private final Provider<TabBarVisibility> tabBarProvider;

  private final Provider<AuthStore> authStoreProvider;

  public InviteViewModel_Factory(Provider<InviteRepository> repoProvider,
      Provider<DiaryCacheStore> cacheProvider, Provider<TabBarVisibility> tabBarProvider,
      Provider<AuthStore> authStoreProvider) {
    this.repoProvider = repoProvider;
    this.cacheProvider = cacheProvider;
    this.tabBarProvider = tabBarProvider;
    this.authStoreProvider = authStoreProvider;
  }

  @Override
  public InviteViewModel get() {
    // The providers are queried on each call, so any sharing of these objects comes from the
    // providers themselves. The argument order must match the InviteViewModel constructor.
    return newInstance(repoProvider.get(), cacheProvider.get(), tabBarProvider.get(), authStoreProvider.get());
  }

  public static InviteViewModel_Factory create(Provider<InviteRepository> repoProvider,
      Provider<DiaryCacheStore> cacheProvider, Provider<TabBarVisibility> tabBarProvider,
      Provider<AuthStore> authStoreProvider) {
    return new InviteViewModel_Factory(repoProvider, cacheProvider, tabBarProvider, authStoreProvider);
  }

  public static InviteViewModel newInstance(InviteRepository repo, DiaryCacheStore cache,
      TabBarVisibility tabBar, AuthStore authStore) {
    return new InviteViewModel(repo, cache, tabBar, authStore);
  }
}
