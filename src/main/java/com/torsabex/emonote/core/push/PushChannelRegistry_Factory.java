/*
 * Creates PushChannelRegistry from an Android Context and a Set of PushChannelProvider objects.
 * The set arrives as one value from a single provider, so the registry receives the whole
 * collection at once rather than looking up channel providers one by one.
 */
package com.torsabex.emonote.core.push;

import android.content.Context;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class PushChannelRegistry_Factory implements Factory<PushChannelRegistry> {
  private final Provider<Context> contextProvider;

  /**
   * One get() on this provider yields the complete set; newInstance passes it to the registry as
   * is, including when it is empty.
   */
  private final Provider<Set<PushChannelProvider>> providersProvider;

  public PushChannelRegistry_Factory(Provider<Context> contextProvider,
      Provider<Set<PushChannelProvider>> providersProvider) {
    this.contextProvider = contextProvider;
    this.providersProvider = providersProvider;
  }

  @Override
  public PushChannelRegistry get() {
    return newInstance(contextProvider.get(), providersProvider.get());
  }

  public static PushChannelRegistry_Factory create(Provider<Context> contextProvider,
      Provider<Set<PushChannelProvider>> providersProvider) {
    return new PushChannelRegistry_Factory(contextProvider, providersProvider);
  }

  public static PushChannelRegistry newInstance(Context context,
      Set<PushChannelProvider> providers) {
    return new PushChannelRegistry(context, providers);
  }
}
