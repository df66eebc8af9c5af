/*
 * Builds AccessTokenRefresher from an AuthStore and a kotlinx.serialization Json instance for
 * dependency injection. get() resolves both providers on each call, and newInstance() passes them
 * to the constructor with authStore first. create() only stores the providers, so nothing is
 * resolved until get() runs.
 */
package com.torsabex.emonote.core.network;

import com.torsabex.emonote.core.auth.AuthStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class AccessTokenRefresher_Factory implements Factory<AccessTokenRefresher> {
  private final Provider<AuthStore> authStoreProvider;

  private final Provider<Json> jsonProvider;

  public AccessTokenRefresher_Factory(Provider<AuthStore> authStoreProvider,
      Provider<Json> jsonProvider) {
    this.authStoreProvider = authStoreProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public AccessTokenRefresher get() {
    return newInstance(authStoreProvider.get(), jsonProvider.get());
  }

  public static AccessTokenRefresher_Factory create(Provider<AuthStore> authStoreProvider,
      Provider<Json> jsonProvider) {
    return new AccessTokenRefresher_Factory(authStoreProvider, jsonProvider);
  }

  public static AccessTokenRefresher newInstance(AuthStore authStore, Json json) {
    return new AccessTokenRefresher(authStore, json);
  }
}
