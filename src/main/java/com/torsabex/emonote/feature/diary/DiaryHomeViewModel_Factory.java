/*
 * A Dagger factory that builds a DiaryHomeViewModel from nine dependencies, each held as a
 * Provider: a Context, the diary repository, the diary cache store, the upload repository, tab bar
 * visibility, the network monitor, the auth store, main tab selection and the push manager. create
 * captures the providers in one fixed order, and get resolves all nine in that same order and
 * forwards them to newInstance, which calls the constructor. Nothing is cached, so every get call
 * consults all nine providers and yields a new view model.
 */
package com.torsabex.emonote.feature.diary;

import android.content.Context;

import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.core.network.NetworkMonitor;
import com.torsabex.emonote.core.network.UploadRepository;
import com.torsabex.emonote.core.push.PushManager;
import com.torsabex.emonote.feature.diary.data.DiaryCacheStore;
import com.torsabex.emonote.feature.diary.data.DiaryRepository;
import com.torsabex.emonote.feature.main.MainTabSelection;
import com.torsabex.emonote.feature.main.TabBarVisibility;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DiaryHomeViewModel_Factory implements Factory<DiaryHomeViewModel> {
  /**
   * Context comes first in the provider fields and in the constructor arguments. The other eight
   * follow in the order that create, get and newInstance share.
   */
  private final Provider<Context> contextProvider;

  private final Provider<DiaryRepository> repoProvider;

  private final Provider<DiaryCacheStore> cacheProvider;

  private final Provider<UploadRepository> uploadProvider;

  private final Provider<TabBarVisibility> tabBarProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<AuthStore> authStoreProvider;

  private final Provider<MainTabSelection> mainTabSelectionProvider;

  private final Provider<PushManager> pushManagerProvider;

  /**
   * All nine providers are supplied together and stored without being resolved, so building the
   * factory never triggers the creation of any dependency.
   */
  public DiaryHomeViewModel_Factory(Provider<Context> contextProvider,
      Provider<DiaryRepository> repoProvider, Provider<DiaryCacheStore> cacheProvider,
      Provider<UploadRepository> uploadProvider, Provider<TabBarVisibility> tabBarProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<AuthStore> authStoreProvider,
      Provider<MainTabSelection> mainTabSelectionProvider,
      Provider<PushManager> pushManagerProvider) {
    this.contextProvider = contextProvider;
    this.repoProvider = repoProvider;
    this.cacheProvider = cacheProvider;
    this.uploadProvider = uploadProvider;
    this.tabBarProvider = tabBarProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.authStoreProvider = authStoreProvider;
    this.mainTabSelectionProvider = mainTabSelectionProvider;
    this.pushManagerProvider = pushManagerProvider;
  }

  @Override
  public DiaryHomeViewModel get() {
    // Resolution runs in this order: context, repo, cache, upload, tabBar, networkMonitor,
    // authStore, mainTabSelection, pushManager. If any provider throws, the later ones are not
    // resolved and no view model is built.
    return newInstance(contextProvider.get(), repoProvider.get(), cacheProvider.get(), uploadProvider.get(), tabBarProvider.get(), networkMonitorProvider.get(), authStoreProvider.get(), mainTabSelectionProvider.get(), pushManagerProvider.get());
  }

  public static DiaryHomeViewModel_Factory create(Provider<Context> contextProvider,
      Provider<DiaryRepository> repoProvider, Provider<DiaryCacheStore> cacheProvider,
      Provider<UploadRepository> uploadProvider, Provider<TabBarVisibility> tabBarProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<AuthStore> authStoreProvider,
      Provider<MainTabSelection> mainTabSelectionProvider,
      Provider<PushManager> pushManagerProvider) {
    return new DiaryHomeViewModel_Factory(contextProvider, repoProvider, cacheProvider, uploadProvider, tabBarProvider, networkMonitorProvider, authStoreProvider, mainTabSelectionProvider, pushManagerProvider);
  }

  /**
   * This nine-argument static path is for callers that already hold resolved dependencies, and it
   * keeps the same argument order as get.
   */
  public static DiaryHomeViewModel newInstance(Context context, DiaryRepository repo,
      DiaryCacheStore cache, UploadRepository upload, TabBarVisibility tabBar,
      NetworkMonitor networkMonitor, AuthStore authStore, MainTabSelection mainTabSelection,
      PushManager pushManager) {
    return new DiaryHomeViewModel(context, repo, cache, upload, tabBar, networkMonitor, authStore, mainTabSelection, pushManager);
  }
}
