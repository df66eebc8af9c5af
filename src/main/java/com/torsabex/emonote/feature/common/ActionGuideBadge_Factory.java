/*
 * Builds an ActionGuideBadge around a LocalCache supplied by a Provider. get resolves the cache on
 * each call and goes through newInstance, which also serves callers that already hold a
 * LocalCache.
 */
package com.torsabex.emonote.feature.common;

import com.torsabex.emonote.core.storage.LocalCache;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActionGuideBadge_Factory implements Factory<ActionGuideBadge> {
  private final Provider<LocalCache> localCacheProvider;

  public ActionGuideBadge_Factory(Provider<LocalCache> localCacheProvider) {
    this.localCacheProvider = localCacheProvider;
  }

  @Override
  public ActionGuideBadge get() {
    return newInstance(localCacheProvider.get());
  }

  public static ActionGuideBadge_Factory create(Provider<LocalCache> localCacheProvider) {
    return new ActionGuideBadge_Factory(localCacheProvider);
  }

  public static ActionGuideBadge newInstance(LocalCache localCache) {
    return new ActionGuideBadge(localCache);
  }
}
