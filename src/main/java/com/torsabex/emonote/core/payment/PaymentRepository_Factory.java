/*
 * Builds PaymentRepository from three dependencies, a PaymentApi, a LocalCache and an AuthStore,
 * each pulled from its own provider when get() runs. The factory keeps no instance of its own, so
 * every get() call produces a new repository.
 */
package com.torsabex.emonote.core.payment;

import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.core.storage.LocalCache;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PaymentRepository_Factory implements Factory<PaymentRepository> {
  private final Provider<PaymentApi> apiProvider;

  private final Provider<LocalCache> cacheProvider;

  private final Provider<AuthStore> authStoreProvider;

  public PaymentRepository_Factory(Provider<PaymentApi> apiProvider,
      Provider<LocalCache> cacheProvider, Provider<AuthStore> authStoreProvider) {
    this.apiProvider = apiProvider;
    this.cacheProvider = cacheProvider;
    this.authStoreProvider = authStoreProvider;
  }

  @Override
  public PaymentRepository get() {
    // Providers are queried in the order api, cache, auth store, which matches the positional
    // order of the PaymentRepository constructor in newInstance.
    return newInstance(apiProvider.get(), cacheProvider.get(), authStoreProvider.get());
  }

  public static PaymentRepository_Factory create(Provider<PaymentApi> apiProvider,
      Provider<LocalCache> cacheProvider, Provider<AuthStore> authStoreProvider) {
    return new PaymentRepository_Factory(apiProvider, cacheProvider, authStoreProvider);
  }

  public static PaymentRepository newInstance(PaymentApi api, LocalCache cache,
      AuthStore authStore) {
    return new PaymentRepository(api, cache, authStore);
  }
}
