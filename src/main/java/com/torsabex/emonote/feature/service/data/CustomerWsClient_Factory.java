/*
 * Creates CustomerWsClient instances for Dagger from two providers, one for an OkHttpClient and
 * one for a TokenStore. get() resolves both providers at call time and hands the results to
 * newInstance, the single place the constructor is called. create() and the constructor only store
 * the providers and resolve nothing.
 */
package com.torsabex.emonote.feature.service.data;

import com.torsabex.emonote.core.storage.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class CustomerWsClient_Factory implements Factory<CustomerWsClient> {
  private final Provider<OkHttpClient> okHttpProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public CustomerWsClient_Factory(Provider<OkHttpClient> okHttpProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.okHttpProvider = okHttpProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public CustomerWsClient get() {
    // Providers are resolved in constructor-argument order, OkHttpClient first and then
    // TokenStore, and a new client is built on every call.
    return newInstance(okHttpProvider.get(), tokenStoreProvider.get());
  }

  public static CustomerWsClient_Factory create(Provider<OkHttpClient> okHttpProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new CustomerWsClient_Factory(okHttpProvider, tokenStoreProvider);
  }

  public static CustomerWsClient newInstance(OkHttpClient okHttp, TokenStore tokenStore) {
    return new CustomerWsClient(okHttp, tokenStore);
  }
}
