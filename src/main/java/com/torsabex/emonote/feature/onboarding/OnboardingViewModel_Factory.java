/*
 * Builds an OnboardingViewModel from three dependency providers. The constructor or create only
 * stores the providers. Each get() pulls one auth repository, one profile repository and one auth
 * store from them and hands them to newInstance, which calls the constructor. Nothing is cached
 * here, so every get() produces a fresh view model.
 */
package com.torsabex.emonote.feature.onboarding;

import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.feature.auth.data.AuthRepository;
import com.torsabex.emonote.feature.profile.data.ProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OnboardingViewModel_Factory implements Factory<OnboardingViewModel> {
  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<ProfileRepository> profileRepoProvider;

  private final Provider<AuthStore> authStoreProvider;

  public OnboardingViewModel_Factory(Provider<AuthRepository> authRepoProvider,
      Provider<ProfileRepository> profileRepoProvider, Provider<AuthStore> authStoreProvider) {
    this.authRepoProvider = authRepoProvider;
    this.profileRepoProvider = profileRepoProvider;
    this.authStoreProvider = authStoreProvider;
  }

  @Override
  public OnboardingViewModel get() {
    // Providers are asked in the constructor's parameter order, and newInstance must keep that
    // same order to match OnboardingViewModel's constructor.
    return newInstance(authRepoProvider.get(), profileRepoProvider.get(), authStoreProvider.get());
  }

  public static OnboardingViewModel_Factory create(Provider<AuthRepository> authRepoProvider,
      Provider<ProfileRepository> profileRepoProvider, Provider<AuthStore> authStoreProvider) {
    return new OnboardingViewModel_Factory(authRepoProvider, profileRepoProvider, authStoreProvider);
  }

  /**
   * Lets a caller that already holds all three dependencies build the view model without any
   * providers.
   */
  public static OnboardingViewModel newInstance(AuthRepository authRepo,
      ProfileRepository profileRepo, AuthStore authStore) {
    return new OnboardingViewModel(authRepo, profileRepo, authStore);
  }
}
