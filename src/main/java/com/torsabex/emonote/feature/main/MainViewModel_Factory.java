/*
 * Builds MainViewModel from three providers: a MainTabSelection, a TabBarVisibility and an
 * ActionGuideBadge. get reads the providers in that order on each call and forwards the values to
 * newInstance, which invokes the constructor. create wraps the providers in a new factory.
 * newInstance serves callers that already hold all three objects.
 */
package com.torsabex.emonote.feature.main;

import com.torsabex.emonote.feature.common.ActionGuideBadge;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<MainTabSelection> tabSelectionProvider;

  private final Provider<TabBarVisibility> tabBarProvider;

  private final Provider<ActionGuideBadge> guideBadgeProvider;

  public MainViewModel_Factory(Provider<MainTabSelection> tabSelectionProvider,
      Provider<TabBarVisibility> tabBarProvider, Provider<ActionGuideBadge> guideBadgeProvider) {
    this.tabSelectionProvider = tabSelectionProvider;
    this.tabBarProvider = tabBarProvider;
    this.guideBadgeProvider = guideBadgeProvider;
  }

  @Override
  public MainViewModel get() {
    // Any state these objects share with other screens depends on what the providers return, not
    // on this factory. The argument order must match the constructor.
    return newInstance(tabSelectionProvider.get(), tabBarProvider.get(), guideBadgeProvider.get());
  }

  public static MainViewModel_Factory create(Provider<MainTabSelection> tabSelectionProvider,
      Provider<TabBarVisibility> tabBarProvider, Provider<ActionGuideBadge> guideBadgeProvider) {
    return new MainViewModel_Factory(tabSelectionProvider, tabBarProvider, guideBadgeProvider);
  }

  public static MainViewModel newInstance(MainTabSelection tabSelection, TabBarVisibility tabBar,
      ActionGuideBadge guideBadge) {
    return new MainViewModel(tabSelection, tabBar, guideBadge);
  }
}
