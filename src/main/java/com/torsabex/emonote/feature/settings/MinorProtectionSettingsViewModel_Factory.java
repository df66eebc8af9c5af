/*
 * Creates MinorProtectionSettingsViewModel instances for Dagger from a single
 * MinorProtectionRepository provider. get() resolves the provider on each call and passes the
 * repository to newInstance, which builds a new view model every time. create() only wraps the
 * provider.
 */
package com.torsabex.emonote.feature.settings;

import com.torsabex.emonote.core.identity.MinorProtectionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MinorProtectionSettingsViewModel_Factory implements Factory<MinorProtectionSettingsViewModel> {
  private final Provider<MinorProtectionRepository> repoProvider;

  public MinorProtectionSettingsViewModel_Factory(Provider<MinorProtectionRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public MinorProtectionSettingsViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static MinorProtectionSettingsViewModel_Factory create(
      Provider<MinorProtectionRepository> repoProvider) {
    return new MinorProtectionSettingsViewModel_Factory(repoProvider);
  }

  /**
   * Usable directly when the repository is already at hand, with no provider involved.
   */
  public static MinorProtectionSettingsViewModel newInstance(MinorProtectionRepository repo) {
    return new MinorProtectionSettingsViewModel(repo);
  }
}
