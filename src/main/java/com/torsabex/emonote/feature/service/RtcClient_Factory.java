/*
 * Creates RtcClient objects from an application Context: get() pulls the context from the provider
 * and passes it to newInstance, which calls the constructor, while create() wraps a provider in a
 * new factory.
 */
package com.torsabex.emonote.feature.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RtcClient_Factory implements Factory<RtcClient> {
  private final Provider<Context> appContextProvider;

  public RtcClient_Factory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public RtcClient get() {
    return newInstance(appContextProvider.get());
  }

  public static RtcClient_Factory create(Provider<Context> appContextProvider) {
    return new RtcClient_Factory(appContextProvider);
  }

  public static RtcClient newInstance(Context appContext) {
    return new RtcClient(appContext);
  }
}
