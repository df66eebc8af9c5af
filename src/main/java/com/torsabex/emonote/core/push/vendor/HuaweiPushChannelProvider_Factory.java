/*
 * Supplies HuaweiPushChannelProvider objects, which take no dependencies, so create() returns one
 * shared factory held in a nested class, while get() builds a new provider on every call.
 */
package com.torsabex.emonote.core.push.vendor;

import dagger.internal.Factory;

public final class HuaweiPushChannelProvider_Factory implements Factory<HuaweiPushChannelProvider> {
  @Override
  public HuaweiPushChannelProvider get() {
    return newInstance();
  }

  public static HuaweiPushChannelProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HuaweiPushChannelProvider newInstance() {
    return new HuaweiPushChannelProvider();
  }

  /**
   * The holder class is initialized only when create() first touches it, so the shared factory is
   * built on demand.
   */
  private static final class InstanceHolder {
    private static final HuaweiPushChannelProvider_Factory INSTANCE = new HuaweiPushChannelProvider_Factory();
  }
}
