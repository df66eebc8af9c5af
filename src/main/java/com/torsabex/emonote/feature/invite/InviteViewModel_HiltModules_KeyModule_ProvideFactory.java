/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean. get boxes the result, which is always
 * true. create returns one shared instance, which is built lazily through the holder class.
 */
package com.torsabex.emonote.feature.invite;

import dagger.internal.Factory;

public final class InviteViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InviteViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InviteViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The JVM creates this on the first access to InstanceHolder, and class-initialisation rules
     * make that thread-safe without explicit locking.
     */
    private static final InviteViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InviteViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
