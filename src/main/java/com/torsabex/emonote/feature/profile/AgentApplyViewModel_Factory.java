/*
 * Builds an AgentApplyViewModel from an agent repository provider and an auth repository provider.
 * create wraps the two providers, and get() fetches one instance from each on every call and
 * passes them to newInstance. Each call therefore yields a new view model, while whether the
 * repositories are shared depends on how their providers are bound.
 */
package com.torsabex.emonote.feature.profile;

import com.torsabex.emonote.feature.auth.data.AuthRepository;
import com.torsabex.emonote.feature.profile.data.AgentRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AgentApplyViewModel_Factory implements Factory<AgentApplyViewModel> {
  private final Provider<AgentRepository> repoProvider;

  private final Provider<AuthRepository> authRepoProvider;

  public AgentApplyViewModel_Factory(Provider<AgentRepository> repoProvider,
      Provider<AuthRepository> authRepoProvider) {
    this.repoProvider = repoProvider;
    this.authRepoProvider = authRepoProvider;
  }

  @Override
  public AgentApplyViewModel get() {
    return newInstance(repoProvider.get(), authRepoProvider.get());
  }

  public static AgentApplyViewModel_Factory create(Provider<AgentRepository> repoProvider,
      Provider<AuthRepository> authRepoProvider) {
    return new AgentApplyViewModel_Factory(repoProvider, authRepoProvider);
  }

  public static AgentApplyViewModel newInstance(AgentRepository repo, AuthRepository authRepo) {
    return new AgentApplyViewModel(repo, authRepo);
  }
}
