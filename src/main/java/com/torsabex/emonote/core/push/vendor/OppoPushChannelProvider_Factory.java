/*
 * Supplies OppoPushChannelProvider objects, which take no dependencies, so create() returns one
 * shared factory held in a nested class, while get() builds a new provider on every call.
 */
package com.torsabex.emonote.core.push.vendor;

import dagger.internal.Factory;

public final class OppoPushChannelProvider_Factory implements Factory<OppoPushChannelProvider> {
  @Override
  public OppoPushChannelProvider get() {
    return newInstance();
  }

  public static OppoPushChannelProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OppoPushChannelProvider newInstance() {
    return new OppoPushChannelProvider();
  }

  /**
   * The holder class is initialized only when create() first touches it, so the shared factory is
   * built on demand.
   */
  private static final class InstanceHolder {
    private static final OppoPushChannelProvider_Factory INSTANCE = new OppoPushChannelProvider_Factory();
  }
}
