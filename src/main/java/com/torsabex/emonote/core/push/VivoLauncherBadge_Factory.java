/*
 * Creates VivoLauncherBadge, passing it the Android Context fetched from contextProvider on each
 * get(); newInstance lets code that already holds a Context build one without going through the
 * provider.
 */
package com.torsabex.emonote.core.push;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VivoLauncherBadge_Factory implements Factory<VivoLauncherBadge> {
  private final Provider<Context> contextProvider;

  public VivoLauncherBadge_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public VivoLauncherBadge get() {
    return newInstance(contextProvider.get());
  }

  public static VivoLauncherBadge_Factory create(Provider<Context> contextProvider) {
    return new VivoLauncherBadge_Factory(contextProvider);
  }

  public static VivoLauncherBadge newInstance(Context context) {
    return new VivoLauncherBadge(context);
  }
}
