/*
 * Builds a RealNameVerificationViewModel from providers of an IdentityRepository and an AuthStore.
 * The factory keeps both providers and resolves them again on every get. It then hands the
 * instances to newInstance, which calls the view model constructor, so each get yields a new view
 * model.
 */
package com.torsabex.emonote.feature.diary;

import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.core.identity.IdentityRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RealNameVerificationViewModel_Factory implements Factory<RealNameVerificationViewModel> {
  private final Provider<IdentityRepository> identityProvider;

  private final Provider<AuthStore> authStoreProvider;

  public RealNameVerificationViewModel_Factory(Provider<IdentityRepository> identityProvider,
      Provider<AuthStore> authStoreProvider) {
    this.identityProvider = identityProvider;
    this.authStoreProvider = authStoreProvider;
  }

  @Override
  public RealNameVerificationViewModel get() {
    // The identity repository is resolved before the auth store, and a failing provider stops
    // construction.
    return newInstance(identityProvider.get(), authStoreProvider.get());
  }

  public static RealNameVerificationViewModel_Factory create(
      Provider<IdentityRepository> identityProvider, Provider<AuthStore> authStoreProvider) {
    return new RealNameVerificationViewModel_Factory(identityProvider, authStoreProvider);
  }

  public static RealNameVerificationViewModel newInstance(IdentityRepository identity,
      AuthStore authStore) {
    return new RealNameVerificationViewModel(identity, authStore);
  }
}
