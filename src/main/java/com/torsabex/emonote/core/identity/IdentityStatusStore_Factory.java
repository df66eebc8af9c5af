/*
 * Builds IdentityStatusStore from an IdentityRepository and a MinorProtectionRepository for
 * dependency injection. Each get() resolves both providers and hands them to newInstance(),
 * repository first, which calls the constructor. create() only stores the providers, so nothing is
 * built until get() runs.
 */
package com.torsabex.emonote.core.identity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IdentityStatusStore_Factory implements Factory<IdentityStatusStore> {
  private final Provider<IdentityRepository> repoProvider;

  private final Provider<MinorProtectionRepository> minorProtectionProvider;

  public IdentityStatusStore_Factory(Provider<IdentityRepository> repoProvider,
      Provider<MinorProtectionRepository> minorProtectionProvider) {
    this.repoProvider = repoProvider;
    this.minorProtectionProvider = minorProtectionProvider;
  }

  @Override
  public IdentityStatusStore get() {
    // Both dependencies are fetched on every call, so each returned store gets whatever instances
    // those providers yield at that moment.
    return newInstance(repoProvider.get(), minorProtectionProvider.get());
  }

  public static IdentityStatusStore_Factory create(Provider<IdentityRepository> repoProvider,
      Provider<MinorProtectionRepository> minorProtectionProvider) {
    return new IdentityStatusStore_Factory(repoProvider, minorProtectionProvider);
  }

  /**
   * Arguments reach the constructor unchanged, and nothing here checks them for null.
   */
  public static IdentityStatusStore newInstance(IdentityRepository repo,
      MinorProtectionRepository minorProtection) {
    return new IdentityStatusStore(repo, minorProtection);
  }
}
