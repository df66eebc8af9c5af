/*
 * Builds MediaUrl objects for Dagger's object graph: get() pulls a CosApi from the stored provider
 * on each call and passes it to newInstance, which simply calls the MediaUrl constructor.
 */
package com.torsabex.emonote.core.network;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaUrl_Factory implements Factory<MediaUrl> {
  private final Provider<CosApi> cosApiProvider;

  public MediaUrl_Factory(Provider<CosApi> cosApiProvider) {
    this.cosApiProvider = cosApiProvider;
  }

  @Override
  public MediaUrl get() {
    return newInstance(cosApiProvider.get());
  }

  public static MediaUrl_Factory create(Provider<CosApi> cosApiProvider) {
    return new MediaUrl_Factory(cosApiProvider);
  }

  public static MediaUrl newInstance(CosApi cosApi) {
    return new MediaUrl(cosApi);
  }
}
