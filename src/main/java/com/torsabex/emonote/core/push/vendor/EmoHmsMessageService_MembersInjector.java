/*
 * Injects a PushManager into an already created EmoHmsMessageService: injectMembers fetches one
 * from the provider and assigns it through injectPushManager. The service object is created
 * elsewhere, so this runs after construction.
 */
package com.torsabex.emonote.core.push.vendor;

import com.torsabex.emonote.core.push.PushManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EmoHmsMessageService_MembersInjector implements MembersInjector<EmoHmsMessageService> {
  private final Provider<PushManager> pushManagerProvider;

  public EmoHmsMessageService_MembersInjector(Provider<PushManager> pushManagerProvider) {
    this.pushManagerProvider = pushManagerProvider;
  }

  public static MembersInjector<EmoHmsMessageService> create(
      Provider<PushManager> pushManagerProvider) {
    return new EmoHmsMessageService_MembersInjector(pushManagerProvider);
  }

  @Override
  public void injectMembers(EmoHmsMessageService instance) {
    injectPushManager(instance, pushManagerProvider.get());
  }

  public static void injectPushManager(EmoHmsMessageService instance, PushManager pushManager) {
    // A direct field write, which requires pushManager in EmoHmsMessageService to be visible from
    // this package.
    instance.pushManager = pushManager;
  }
}
