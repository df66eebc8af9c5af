/*
 * Supplies KeyModule's constant true as a Dagger Factory of Boolean, with get and provide both
 * delegating to KeyModule.provide.
 */
package com.torsabex.emonote.feature.diary;

import dagger.internal.Factory;

public final class DiaryWriteViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DiaryWriteViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The factory holds no state, so create returns one instance that InstanceHolder initialises
    // on first use.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DiaryWriteViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final DiaryWriteViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DiaryWriteViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
