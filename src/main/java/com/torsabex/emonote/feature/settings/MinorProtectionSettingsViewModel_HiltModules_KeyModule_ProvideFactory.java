/*
 * Wraps KeyModule.provide() in a Factory<Boolean> for Dagger. create() returns one shared instance
 * held in a nested holder class, which under JVM class-initialization rules is built lazily on
 * first use. get() delegates to the static provide().
 */
package com.torsabex.emonote.feature.settings;

import dagger.internal.Factory;

public final class MinorProtectionSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive true from provide() is autoboxed to Boolean here.
    return provide();
  }

  public static MinorProtectionSettingsViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MinorProtectionSettingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final MinorProtectionSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MinorProtectionSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
