/*
 * Builds a ProfileViewModel from eleven dependency providers: auth store, profile, auth, Cs,
 * membership and diary repositories, a diary cache store, a local cache, tab selection, tab bar
 * visibility and a badge. The constructor or create only stores the providers. Each get() pulls
 * one value from every provider and forwards them to newInstance, which calls the ProfileViewModel
 * constructor directly. No instance is kept, so repeated get() calls yield separate view models.
 */
package com.torsabex.emonote.feature.profile;

import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.core.storage.LocalCache;
import com.torsabex.emonote.feature.auth.data.AuthRepository;
import com.torsabex.emonote.feature.common.ActionGuideBadge;
import com.torsabex.emonote.feature.diary.data.DiaryCacheStore;
import com.torsabex.emonote.feature.diary.data.DiaryRepository;
import com.torsabex.emonote.feature.main.MainTabSelection;
import com.torsabex.emonote.feature.main.TabBarVisibility;
import com.torsabex.emonote.feature.profile.data.MembershipRepository;
import com.torsabex.emonote.feature.profile.data.ProfileRepository;
import com.torsabex.emonote.feature.service.data.CsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  /**
   * Field order mirrors the parameter order of the constructor, create and newInstance. Adding a
   * dependency means extending all of these and the get() call in the same position.
   */
  private final Provider<AuthStore> authStoreProvider;

  private final Provider<ProfileRepository> repoProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<CsRepository> csProvider;

  /**
   * Supplies the DiaryCacheStore, which is a separate dependency from the LocalCache behind
   * localCacheProvider. The two are passed as distinct arguments.
   */
  private final Provider<DiaryCacheStore> cacheProvider;

  private final Provider<LocalCache> localCacheProvider;

  private final Provider<MainTabSelection> tabSelProvider;

  private final Provider<TabBarVisibility> tabBarProvider;

  private final Provider<ActionGuideBadge> badgeProvider;

  private final Provider<MembershipRepository> membershipRepoProvider;

  private final Provider<DiaryRepository> diaryRepoProvider;

  /**
   * Providers are stored without calling get(), so no dependency is created until the first get().
   */
  public ProfileViewModel_Factory(Provider<AuthStore> authStoreProvider,
      Provider<ProfileRepository> repoProvider, Provider<AuthRepository> authRepoProvider,
      Provider<CsRepository> csProvider, Provider<DiaryCacheStore> cacheProvider,
      Provider<LocalCache> localCacheProvider, Provider<MainTabSelection> tabSelProvider,
      Provider<TabBarVisibility> tabBarProvider, Provider<ActionGuideBadge> badgeProvider,
      Provider<MembershipRepository> membershipRepoProvider,
      Provider<DiaryRepository> diaryRepoProvider) {
    this.authStoreProvider = authStoreProvider;
    this.repoProvider = repoProvider;
    this.authRepoProvider = authRepoProvider;
    this.csProvider = csProvider;
    this.cacheProvider = cacheProvider;
    this.localCacheProvider = localCacheProvider;
    this.tabSelProvider = tabSelProvider;
    this.tabBarProvider = tabBarProvider;
    this.badgeProvider = badgeProvider;
    this.membershipRepoProvider = membershipRepoProvider;
    this.diaryRepoProvider = diaryRepoProvider;
  }

  /**
   * Calls every provider once per invocation, in field order. The returned values are not stored,
   * so how long each dependency lives is decided by its provider, not here.
   */
  @Override
  public ProfileViewModel get() {
    return newInstance(authStoreProvider.get(), repoProvider.get(), authRepoProvider.get(), csProvider.get(), cacheProvider.get(), localCacheProvider.get(), tabSelProvider.get(), tabBarProvider.get(), badgeProvider.get(), membershipRepoProvider.get(), diaryRepoProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor, and its arguments must follow the same order
   * as newInstance.
   */
  public static ProfileViewModel_Factory create(Provider<AuthStore> authStoreProvider,
      Provider<ProfileRepository> repoProvider, Provider<AuthRepository> authRepoProvider,
      Provider<CsRepository> csProvider, Provider<DiaryCacheStore> cacheProvider,
      Provider<LocalCache> localCacheProvider, Provider<MainTabSelection> tabSelProvider,
      Provider<TabBarVisibility> tabBarProvider, Provider<ActionGuideBadge> badgeProvider,
      Provider<MembershipRepository> membershipRepoProvider,
      Provider<DiaryRepository> diaryRepoProvider) {
    return new ProfileViewModel_Factory(authStoreProvider, repoProvider, authRepoProvider, csProvider, cacheProvider, localCacheProvider, tabSelProvider, tabBarProvider, badgeProvider, membershipRepoProvider, diaryRepoProvider);
  }

  /**
   * Bypasses providers when the caller already holds every dependency. Argument order must match
   * ProfileViewModel's constructor.
   */
  public static ProfileViewModel newInstance(AuthStore authStore, ProfileRepository repo,
      AuthRepository authRepo, CsRepository cs, DiaryCacheStore cache, LocalCache localCache,
      MainTabSelection tabSel, TabBarVisibility tabBar, ActionGuideBadge badge,
      MembershipRepository membershipRepo, DiaryRepository diaryRepo) {
    return new ProfileViewModel(authStore, repo, authRepo, cs, cache, localCache, tabSel, tabBar, badge, membershipRepo, diaryRepo);
  }
}
