/*
 * Supplies the OkHttpClient by delegating to NetworkModule.provideOkHttp with an AuthInterceptor
 * and a TokenRefreshInterceptor taken from their providers. get() queries both providers on every
 * call, so whether one client is shared depends on how the caller wraps this factory, not on
 * anything here.
 */
package com.torsabex.emonote.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<AuthInterceptor> authInterceptorProvider;

  private final Provider<TokenRefreshInterceptor> tokenRefreshInterceptorProvider;

  public NetworkModule_ProvideOkHttpFactory(Provider<AuthInterceptor> authInterceptorProvider,
      Provider<TokenRefreshInterceptor> tokenRefreshInterceptorProvider) {
    this.authInterceptorProvider = authInterceptorProvider;
    this.tokenRefreshInterceptorProvider = tokenRefreshInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttp(authInterceptorProvider.get(), tokenRefreshInterceptorProvider.get());
  }

  public static NetworkModule_ProvideOkHttpFactory create(
      Provider<AuthInterceptor> authInterceptorProvider,
      Provider<TokenRefreshInterceptor> tokenRefreshInterceptorProvider) {
    return new NetworkModule_ProvideOkHttpFactory(authInterceptorProvider, tokenRefreshInterceptorProvider);
  }

  public static OkHttpClient provideOkHttp(AuthInterceptor authInterceptor,
      TokenRefreshInterceptor tokenRefreshInterceptor) {
    // checkNotNullFromProvides throws if the module method returns null, so a missing client fails
    // at injection time instead of later when the first request is made.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttp(authInterceptor, tokenRefreshInterceptor));
  }
}
