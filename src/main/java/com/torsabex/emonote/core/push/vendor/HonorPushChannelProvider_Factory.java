/*
 * Supplies HonorPushChannelProvider objects, which take no dependencies, so create() returns one
 * shared factory held in a nested class, while get() builds a new provider on every call.
 */
package com.torsabex.emonote.core.push.vendor;

import dagger.internal.Factory;

public final class HonorPushChannelProvider_Factory implements Factory<HonorPushChannelProvider> {
  @Override
  public HonorPushChannelProvider get() {
    return newInstance();
  }

  public static HonorPushChannelProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HonorPushChannelProvider newInstance() {
    return new HonorPushChannelProvider();
  }

  /**
   * The nested holder class is initialized only when create() first reads INSTANCE, and JVM class
   * initialization runs once across threads.
   */
  private static final class InstanceHolder {
    private static final HonorPushChannelProvider_Factory INSTANCE = new HonorPushChannelProvider_Factory();
  }
}
