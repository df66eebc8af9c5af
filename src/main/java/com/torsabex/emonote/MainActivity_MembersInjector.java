/*
 * Assigns a PushManager to MainActivity.pushManager, since field injection is the only route for
 * an object whose constructor Dagger does not call.
 */
package com.torsabex.emonote;

import com.torsabex.emonote.core.push.PushManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills MainActivity.pushManager after the activity exists, since the system, not Dagger,
 * constructs activities.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<PushManager> pushManagerProvider;

  public MainActivity_MembersInjector(Provider<PushManager> pushManagerProvider) {
    this.pushManagerProvider = pushManagerProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<PushManager> pushManagerProvider) {
    return new MainActivity_MembersInjector(pushManagerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // get runs on each injection, so whether two activities share a PushManager depends on that
    // binding's scope.
    injectPushManager(instance, pushManagerProvider.get());
  }

  public static void injectPushManager(MainActivity instance, PushManager pushManager) {
    instance.pushManager = pushManager;
  }
}
