/*
 * Builds AuthInterceptor around an AuthStore for dependency injection. get() resolves the
 * AuthStore provider and passes it through newInstance() to the constructor, so each call returns
 * a new interceptor. create() only wraps the provider.
 */
package com.torsabex.emonote.core.network;

import com.torsabex.emonote.core.auth.AuthStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthInterceptor_Factory implements Factory<AuthInterceptor> {
  private final Provider<AuthStore> authStoreProvider;

  public AuthInterceptor_Factory(Provider<AuthStore> authStoreProvider) {
    this.authStoreProvider = authStoreProvider;
  }

  @Override
  public AuthInterceptor get() {
    return newInstance(authStoreProvider.get());
  }

  public static AuthInterceptor_Factory create(Provider<AuthStore> authStoreProvider) {
    return new AuthInterceptor_Factory(authStoreProvider);
  }

  public static AuthInterceptor newInstance(AuthStore authStore) {
    return new AuthInterceptor(authStore);
  }
}
