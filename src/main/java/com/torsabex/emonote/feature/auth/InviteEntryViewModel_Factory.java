/*
 * Builds an InviteEntryViewModel from an InviteRepository that comes through a Provider. Each get
 * call resolves the provider and delegates to newInstance, so every call yields a new view model.
 */
package com.torsabex.emonote.feature.auth;

import com.torsabex.emonote.feature.invite.data.InviteRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InviteEntryViewModel_Factory implements Factory<InviteEntryViewModel> {
  private final Provider<InviteRepository> inviteRepoProvider;

  public InviteEntryViewModel_Factory(Provider<InviteRepository> inviteRepoProvider) {
    this.inviteRepoProvider = inviteRepoProvider;
  }

  @Override
  public InviteEntryViewModel get() {
    return newInstance(inviteRepoProvider.get());
  }

  public static InviteEntryViewModel_Factory create(Provider<InviteRepository> inviteRepoProvider) {
    return new InviteEntryViewModel_Factory(inviteRepoProvider);
  }

  /**
   * This is a static path for callers that already hold a resolved repository, and it bypasses the
   * provider.
   */
  public static InviteEntryViewModel newInstance(InviteRepository inviteRepo) {
    return new InviteEntryViewModel(inviteRepo);
  }
}
