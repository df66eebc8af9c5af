/*
 * Supplies KeyModule's true flag as a Factory: get() and the static provide() both forward to
 * KeyModule.provide(), and create() always returns one shared instance.
 */
package com.torsabex.emonote.feature.service;

import dagger.internal.Factory;

public final class ServiceReportsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ServiceReportsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ServiceReportsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays building the shared instance until create() first touches it, and JVM
   * class initialization keeps that one-time setup thread-safe.
   */
  private static final class InstanceHolder {
    private static final ServiceReportsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ServiceReportsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
