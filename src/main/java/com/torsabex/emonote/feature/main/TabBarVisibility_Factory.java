/*
 * Creates TabBarVisibility objects, which have no dependencies. create hands out one shared,
 * lazily built factory, and each get call returns a newly constructed TabBarVisibility.
 */
package com.torsabex.emonote.feature.main;

import dagger.internal.Factory;

public final class TabBarVisibility_Factory implements Factory<TabBarVisibility> {
  @Override
  public TabBarVisibility get() {
    return newInstance();
  }

  public static TabBarVisibility_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TabBarVisibility newInstance() {
    return new TabBarVisibility();
  }

  private static final class InstanceHolder {
    private static final TabBarVisibility_Factory INSTANCE = new TabBarVisibility_Factory();
  }
}
