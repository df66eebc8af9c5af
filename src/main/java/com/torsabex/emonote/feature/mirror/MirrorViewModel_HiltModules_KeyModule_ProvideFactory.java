/*
 * Exposes MirrorViewModel_HiltModules.KeyModule.provide as a Dagger Factory of Boolean, so each
 * get returns a boxed true. create returns one instance that the holder class builds lazily.
 */
package com.torsabex.emonote.feature.mirror;

import dagger.internal.Factory;

public final class MirrorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MirrorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MirrorViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final MirrorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MirrorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
