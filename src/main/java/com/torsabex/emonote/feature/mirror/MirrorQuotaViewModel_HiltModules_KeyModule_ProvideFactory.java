/*
 * Exposes MirrorQuotaViewModel_HiltModules.KeyModule.provide as a Dagger Factory of Boolean, so
 * get returns a boxed true. create returns a single instance, which the holder class creates
 * lazily.
 */
package com.torsabex.emonote.feature.mirror;

import dagger.internal.Factory;

public final class MirrorQuotaViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MirrorQuotaViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MirrorQuotaViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final MirrorQuotaViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MirrorQuotaViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
