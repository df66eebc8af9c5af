/*
 * Supplies VivoPushChannelProvider objects, which take no dependencies, so create() returns one
 * shared factory held in a nested class, while get() builds a new provider on every call.
 */
package com.torsabex.emonote.core.push.vendor;

import dagger.internal.Factory;

public final class VivoPushChannelProvider_Factory implements Factory<VivoPushChannelProvider> {
  @Override
  public VivoPushChannelProvider get() {
    return newInstance();
  }

  public static VivoPushChannelProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static VivoPushChannelProvider newInstance() {
    return new VivoPushChannelProvider();
  }

  /**
   * The holder class is initialized only when create() first touches it, so the shared factory is
   * built on demand.
   */
  private static final class InstanceHolder {
    private static final VivoPushChannelProvider_Factory INSTANCE = new VivoPushChannelProvider_Factory();
  }
}
