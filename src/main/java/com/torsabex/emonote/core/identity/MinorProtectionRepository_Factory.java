/*
 * Builds MinorProtectionRepository around a MinorProtectionApi for dependency injection. get()
 * resolves the api provider and passes it through newInstance() to the constructor, producing a
 * new repository on every call. create() wraps the provider without resolving it.
 */
package com.torsabex.emonote.core.identity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MinorProtectionRepository_Factory implements Factory<MinorProtectionRepository> {
  private final Provider<MinorProtectionApi> apiProvider;

  public MinorProtectionRepository_Factory(Provider<MinorProtectionApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public MinorProtectionRepository get() {
    return newInstance(apiProvider.get());
  }

  public static MinorProtectionRepository_Factory create(
      Provider<MinorProtectionApi> apiProvider) {
    return new MinorProtectionRepository_Factory(apiProvider);
  }

  public static MinorProtectionRepository newInstance(MinorProtectionApi api) {
    return new MinorProtectionRepository(api);
  }
}
