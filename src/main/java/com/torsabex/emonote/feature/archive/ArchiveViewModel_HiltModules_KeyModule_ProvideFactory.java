/*
 * A Factory<Boolean> that returns the constant true from the ArchiveViewModel key module. create
 * always hands back one instance, held in a nested class so it is built on first access.
 */
package com.torsabex.emonote.feature.archive;

import dagger.internal.Factory;

public final class ArchiveViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ArchiveViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ArchiveViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ArchiveViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ArchiveViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
