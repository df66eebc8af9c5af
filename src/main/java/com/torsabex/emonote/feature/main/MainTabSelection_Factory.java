/*
 * Creates MainTabSelection objects, which need no dependencies. create always returns the same
 * lazily built factory, while each get call constructs a new MainTabSelection.
 */
package com.torsabex.emonote.feature.main;

import dagger.internal.Factory;

public final class MainTabSelection_Factory implements Factory<MainTabSelection> {
  @Override
  public MainTabSelection get() {
    return newInstance();
  }

  public static MainTabSelection_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MainTabSelection newInstance() {
    return new MainTabSelection();
  }

  private static final class InstanceHolder {
    private static final MainTabSelection_Factory INSTANCE = new MainTabSelection_Factory();
  }
}
