/*
 * Builds AppEventsWsClient from an OkHttpClient and a TokenStore for dependency injection. get()
 * resolves both providers on each call and passes the results through newInstance() to the
 * client's constructor, with okHttp first and tokenStore second. create() just stores the
 * providers without resolving them.
 */
package com.torsabex.emonote.core.events;

import com.torsabex.emonote.core.storage.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppEventsWsClient_Factory implements Factory<AppEventsWsClient> {
  private final Provider<OkHttpClient> okHttpProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public AppEventsWsClient_Factory(Provider<OkHttpClient> okHttpProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.okHttpProvider = okHttpProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public AppEventsWsClient get() {
    return newInstance(okHttpProvider.get(), tokenStoreProvider.get());
  }

  public static AppEventsWsClient_Factory create(Provider<OkHttpClient> okHttpProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new AppEventsWsClient_Factory(okHttpProvider, tokenStoreProvider);
  }

  /**
   * Builds directly from ready values, without going through the providers.
   */
  public static AppEventsWsClient newInstance(OkHttpClient okHttp, TokenStore tokenStore) {
    return new AppEventsWsClient(okHttp, tokenStore);
  }
}
