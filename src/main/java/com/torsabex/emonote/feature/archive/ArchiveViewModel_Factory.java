/*
 * A Dagger factory that builds an ArchiveViewModel from five dependencies: a ProfileRepository, a
 * DiaryCacheStore, an AuthStore, an AuthRepository and a TabBarVisibility, each held as a
 * Provider. create stores the providers, and get resolves all five and hands them to newInstance,
 * which calls the constructor. Nothing is cached here, so each get call produces a new view model.
 */
package com.torsabex.emonote.feature.archive;

import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.feature.auth.data.AuthRepository;
import com.torsabex.emonote.feature.diary.data.DiaryCacheStore;
import com.torsabex.emonote.feature.main.TabBarVisibility;
import com.torsabex.emonote.feature.profile.data.ProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ArchiveViewModel_Factory implements Factory<ArchiveViewModel> {
  /**
   * The providers stay unresolved until get runs, so building the factory creates none of its
   * dependencies.
   */
  private final Provider<ProfileRepository> repoProvider;

  private final Provider<DiaryCacheStore> cacheProvider;

  private final Provider<AuthStore> authStoreProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<TabBarVisibility> tabBarProvider;

  public ArchiveViewModel_Factory(Provider<ProfileRepository> repoProvider,
      Provider<DiaryCacheStore> cacheProvider, Provider<AuthStore> authStoreProvider,
      Provider<AuthRepository> authRepoProvider, Provider<TabBarVisibility> tabBarProvider) {
    this.repoProvider = repoProvider;
    this.cacheProvider = cacheProvider;
    this.authStoreProvider = authStoreProvider;
    this.authRepoProvider = authRepoProvider;
    this.tabBarProvider = tabBarProvider;
  }

  @Override
  public ArchiveViewModel get() {
    // The five providers resolve left to right in constructor order. If any of them throws, the
    // later ones are not resolved and no view model is returned.
    return newInstance(repoProvider.get(), cacheProvider.get(), authStoreProvider.get(), authRepoProvider.get(), tabBarProvider.get());
  }

  public static ArchiveViewModel_Factory create(Provider<ProfileRepository> repoProvider,
      Provider<DiaryCacheStore> cacheProvider, Provider<AuthStore> authStoreProvider,
      Provider<AuthRepository> authRepoProvider, Provider<TabBarVisibility> tabBarProvider) {
    return new ArchiveViewModel_Factory(repoProvider, cacheProvider, authStoreProvider, authRepoProvider, tabBarProvider);
  }

  /**
   * This static entry point is for callers that already hold resolved dependencies and skips the
   * providers. Its argument order mirrors the constructor.
   */
  public static ArchiveViewModel newInstance(ProfileRepository repo, DiaryCacheStore cache,
      AuthStore authStore, AuthRepository authRepo, TabBarVisibility tabBar) {
    return new ArchiveViewModel(repo, cache, authStore, authRepo, tabBar);
  }
}
