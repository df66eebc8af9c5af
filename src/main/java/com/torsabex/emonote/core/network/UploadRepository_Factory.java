/*
 * Creates UploadRepository instances: get() fetches an UploadApi from its provider and hands it to
 * newInstance, which can also be called directly by code that already holds an UploadApi.
 */
package com.torsabex.emonote.core.network;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UploadRepository_Factory implements Factory<UploadRepository> {
  private final Provider<UploadApi> apiProvider;

  public UploadRepository_Factory(Provider<UploadApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public UploadRepository get() {
    return newInstance(apiProvider.get());
  }

  public static UploadRepository_Factory create(Provider<UploadApi> apiProvider) {
    return new UploadRepository_Factory(apiProvider);
  }

  public static UploadRepository newInstance(UploadApi api) {
    return new UploadRepository(api);
  }
}
