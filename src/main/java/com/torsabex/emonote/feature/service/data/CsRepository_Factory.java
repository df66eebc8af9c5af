/*
 * Builds CsRepository instances for Dagger by taking a CsApi from the held provider on each get()
 * call. Every call therefore yields a new repository wrapping whatever CsApi that provider returns
 * at that moment.
 */
package com.torsabex.emonote.feature.service.data;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CsRepository_Factory implements Factory<CsRepository> {
  private final Provider<CsApi> apiProvider;

  public CsRepository_Factory(Provider<CsApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public CsRepository get() {
    return newInstance(apiProvider.get());
  }

  public static CsRepository_Factory create(Provider<CsApi> apiProvider) {
    return new CsRepository_Factory(apiProvider);
  }

  public static CsRepository newInstance(CsApi api) {
    return new CsRepository(api);
  }
}
