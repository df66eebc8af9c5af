/*
 * Wraps MirrorPurchaseViewModel_HiltModules.KeyModule.provide as a Dagger Factory of Boolean, so
 * get always returns a boxed true. create returns one shared instance, built lazily by the nested
 * holder class.
 */
package com.torsabex.emonote.feature.mirror;

import dagger.internal.Factory;

public final class MirrorPurchaseViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MirrorPurchaseViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MirrorPurchaseViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The JVM builds this on the first access to InstanceHolder, and class initialisation makes
     * that thread-safe without locks.
     */
    private static final MirrorPurchaseViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MirrorPurchaseViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
