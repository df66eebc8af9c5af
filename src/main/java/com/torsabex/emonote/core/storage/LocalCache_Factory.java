/*
 * A Dagger factory that builds a LocalCache from a Context, an AuthStore and a Json instance, each
 * taken from its own Provider. create wraps the three providers, and each get call resolves them
 * and passes them to newInstance, which runs the constructor and can also be called directly with
 * resolved values.
 */
package com.torsabex.emonote.core.storage;

import android.content.Context;

import com.torsabex.emonote.core.auth.AuthStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class LocalCache_Factory implements Factory<LocalCache> {
  /**
   * The providers are kept unresolved, so they are queried on every get call and never while the
   * factory is being built.
   */
  private final Provider<Context> contextProvider;

  private final Provider<AuthStore> authStoreProvider;

  private final Provider<Json> jsonProvider;

  public LocalCache_Factory(Provider<Context> contextProvider,
      Provider<AuthStore> authStoreProvider, Provider<Json> jsonProvider) {
    this.contextProvider = contextProvider;
    this.authStoreProvider = authStoreProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public LocalCache get() {
    // The arguments resolve in constructor order: context, then authStore, then json.
    return newInstance(contextProvider.get(), authStoreProvider.get(), jsonProvider.get());
  }

  public static LocalCache_Factory create(Provider<Context> contextProvider,
      Provider<AuthStore> authStoreProvider, Provider<Json> jsonProvider) {
    return new LocalCache_Factory(contextProvider, authStoreProvider, jsonProvider);
  }

  public static LocalCache newInstance(Context context, AuthStore authStore, Json json) {
    return new LocalCache(context, authStore, json);
  }
}
