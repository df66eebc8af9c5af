/*
 * Supplies KeyModule's constant true for AgentApplyViewModel through one shared stateless factory,
 * and get() boxes the value from KeyModule.provide.
 */
package com.torsabex.emonote.feature.profile;

import dagger.internal.Factory;

public final class AgentApplyViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AgentApplyViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AgentApplyViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers building the single instance until create first runs.
   */
  private static final class InstanceHolder {
    private static final AgentApplyViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AgentApplyViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
