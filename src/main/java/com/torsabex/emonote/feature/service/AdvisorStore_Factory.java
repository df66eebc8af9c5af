/*
 * Builds AdvisorStore objects from a CsRepository and a LocalCache: get() pulls one of each from
 * the stored providers and hands them to newInstance, which calls the constructor.
 */
package com.torsabex.emonote.feature.service;

import com.torsabex.emonote.core.storage.LocalCache;
import com.torsabex.emonote.feature.service.data.CsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdvisorStore_Factory implements Factory<AdvisorStore> {
  private final Provider<CsRepository> csProvider;

  private final Provider<LocalCache> cacheProvider;

  public AdvisorStore_Factory(Provider<CsRepository> csProvider,
      Provider<LocalCache> cacheProvider) {
    this.csProvider = csProvider;
    this.cacheProvider = cacheProvider;
  }

  @Override
  public AdvisorStore get() {
    // Nothing is cached in this factory, so each get() constructs a new AdvisorStore from whatever
    // the two providers return at that moment.
    return newInstance(csProvider.get(), cacheProvider.get());
  }

  public static AdvisorStore_Factory create(Provider<CsRepository> csProvider,
      Provider<LocalCache> cacheProvider) {
    return new AdvisorStore_Factory(csProvider, cacheProvider);
  }

  public static AdvisorStore newInstance(CsRepository cs, LocalCache cache) {
    return new AdvisorStore(cs, cache);
  }
}
