/*
 * Supplies the constant true from the InviteEntryViewModel key module as a Factory<Boolean>.
 * create returns one shared instance from a holder class, which the JVM initialises the first time
 * it is accessed.
 */
package com.torsabex.emonote.feature.auth;

import dagger.internal.Factory;

public final class InviteEntryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InviteEntryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InviteEntryViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final InviteEntryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InviteEntryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
