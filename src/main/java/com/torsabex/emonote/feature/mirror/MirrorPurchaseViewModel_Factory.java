/*
 * Builds MirrorPurchaseViewModel from three providers: a PaymentRepository, an InviteRepository
 * and an AuthStore. On each get call the providers are read in that order, and newInstance passes
 * the results to the constructor. create wraps the providers in a new factory. newInstance builds
 * the view model directly when the caller already holds the three objects.
 */
package com.torsabex.emonote.feature.mirror;

import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.core.payment.PaymentRepository;
import com.torsabex.emonote.feature.invite.data.InviteRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MirrorPurchaseViewModel_Factory implements Factory<MirrorPurchaseViewModel> {
  private final Provider<PaymentRepository> paymentProvider;

  private final Provider<InviteRepository> inviteProvider;

  private final Provider<AuthStore> authStoreProvider;

  public MirrorPurchaseViewModel_Factory(Provider<PaymentRepository> paymentProvider,
      Provider<InviteRepository> inviteProvider, Provider<AuthStore> authStoreProvider) {
    this.paymentProvider = paymentProvider;
    this.inviteProvider = inviteProvider;
    this.authStoreProvider = authStoreProvider;
  }

  @Override
  public MirrorPurchaseViewModel get() {
    // The order of the provider calls matches the constructor's parameters. Swapping two of them
    // would not compile, since the three types differ.
    return newInstance(paymentProvider.get(), inviteProvider.get(), authStoreProvider.get());
  }

  public static MirrorPurchaseViewModel_Factory create(Provider<PaymentRepository> paymentProvider,
      Provider<InviteRepository> inviteProvider, Provider<AuthStore> authStoreProvider) {
    return new MirrorPurchaseViewModel_Factory(paymentProvider, inviteProvider, authStoreProvider);
  }

  public static MirrorPurchaseViewModel newInstance(PaymentRepository payment,
      InviteRepository invite, AuthStore authStore) {
    return new MirrorPurchaseViewModel(payment, invite, authStore);
  }
}
