/*
 * Builds AdvisorDetailViewModel instances for Dagger: one provider is kept per constructor
 * argument, and each get() pulls a CsRepository and a LocalCache from them and passes both to
 * newInstance, which calls the constructor.
 */
package com.torsabex.emonote.feature.service;

import com.torsabex.emonote.core.storage.LocalCache;
import com.torsabex.emonote.feature.service.data.CsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdvisorDetailViewModel_Factory implements Factory<AdvisorDetailViewModel> {
  private final Provider<CsRepository> csProvider;

  private final Provider<LocalCache> cacheProvider;

  public AdvisorDetailViewModel_Factory(Provider<CsRepository> csProvider,
      Provider<LocalCache> cacheProvider) {
    this.csProvider = csProvider;
    this.cacheProvider = cacheProvider;
  }

  @Override
  public AdvisorDetailViewModel get() {
    // The providers are asked again on every call and nothing is cached here, so whether two view
    // models share a repository or cache depends on how those bindings are scoped.
    return newInstance(csProvider.get(), cacheProvider.get());
  }

  public static AdvisorDetailViewModel_Factory create(Provider<CsRepository> csProvider,
      Provider<LocalCache> cacheProvider) {
    return new AdvisorDetailViewModel_Factory(csProvider, cacheProvider);
  }

  public static AdvisorDetailViewModel newInstance(CsRepository cs, LocalCache cache) {
    return new AdvisorDetailViewModel(cs, cache);
  }
}
