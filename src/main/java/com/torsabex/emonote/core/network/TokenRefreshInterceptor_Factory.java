/*
 * Creates a TokenRefreshInterceptor wired to an AccessTokenRefresher, which is fetched from
 * refresherProvider each time get() runs. create() only wraps the provider, so no refresher is
 * requested until get() is called.
 */
package com.torsabex.emonote.core.network;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TokenRefreshInterceptor_Factory implements Factory<TokenRefreshInterceptor> {
  private final Provider<AccessTokenRefresher> refresherProvider;

  public TokenRefreshInterceptor_Factory(Provider<AccessTokenRefresher> refresherProvider) {
    this.refresherProvider = refresherProvider;
  }

  @Override
  public TokenRefreshInterceptor get() {
    return newInstance(refresherProvider.get());
  }

  public static TokenRefreshInterceptor_Factory create(
      Provider<AccessTokenRefresher> refresherProvider) {
    return new TokenRefreshInterceptor_Factory(refresherProvider);
  }

  public static TokenRefreshInterceptor newInstance(AccessTokenRefresher refresher) {
    return new TokenRefreshInterceptor(refresher);
  }
}
