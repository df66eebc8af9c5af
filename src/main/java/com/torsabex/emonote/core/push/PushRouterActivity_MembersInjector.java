/*
 * Fills the pushManager field of an existing PushRouterActivity: injectMembers fetches a
 * PushManager from the provider and assigns it through injectPushManager, which callers may also
 * use directly with a PushManager they already have.
 */
package com.torsabex.emonote.core.push;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PushRouterActivity_MembersInjector implements MembersInjector<PushRouterActivity> {
  private final Provider<PushManager> pushManagerProvider;

  public PushRouterActivity_MembersInjector(Provider<PushManager> pushManagerProvider) {
    this.pushManagerProvider = pushManagerProvider;
  }

  public static MembersInjector<PushRouterActivity> create(
      Provider<PushManager> pushManagerProvider) {
    return new PushRouterActivity_MembersInjector(pushManagerProvider);
  }

  @Override
  public void injectMembers(PushRouterActivity instance) {
    injectPushManager(instance, pushManagerProvider.get());
  }

  public static void injectPushManager(PushRouterActivity instance, PushManager pushManager) {
    // Writes the field directly, which requires pushManager in PushRouterActivity to be visible
    // from this package.
    instance.pushManager = pushManager;
  }
}
