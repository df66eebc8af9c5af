/*
 * Wraps RealNameVerificationViewModel_HiltModules.KeyModule.provide as a Dagger Factory of
 * Boolean, so get returns the constant true boxed as a Boolean.
 */
package com.torsabex.emonote.feature.diary;

import dagger.internal.Factory;

public final class RealNameVerificationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RealNameVerificationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Uses the holder-class idiom: the one stateless instance is created on the first call to
    // create and reused after that.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RealNameVerificationViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final RealNameVerificationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RealNameVerificationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
