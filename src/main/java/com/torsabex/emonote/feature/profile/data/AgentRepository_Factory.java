/*
 * Builds an AgentRepository around an AgentApi taken from its provider. Each get() asks the
 * provider again and constructs a new repository, and newInstance does the same from an api
 * already in hand.
 */
package com.torsabex.emonote.feature.profile.data;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AgentRepository_Factory implements Factory<AgentRepository> {
  private final Provider<AgentApi> apiProvider;

  public AgentRepository_Factory(Provider<AgentApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public AgentRepository get() {
    return newInstance(apiProvider.get());
  }

  public static AgentRepository_Factory create(Provider<AgentApi> apiProvider) {
    return new AgentRepository_Factory(apiProvider);
  }

  public static AgentRepository newInstance(AgentApi api) {
    return new AgentRepository(api);
  }
}
