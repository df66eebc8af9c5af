/*
 * Injects a PushManager into an already created EmoHonorMessageService: injectMembers fetches one
 * from the provider and assigns it through injectPushManager. The service object is created
 * elsewhere, so this runs after construction.
 */
package com.torsabex.emonote.core.push.vendor;

import com.torsabex.emonote.core.push.PushManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EmoHonorMessageService_MembersInjector implements MembersInjector<EmoHonorMessageService> {
  private final Provider<PushManager> pushManagerProvider;

  public EmoHonorMessageService_MembersInjector(Provider<PushManager> pushManagerProvider) {
    this.pushManagerProvider = pushManagerProvider;
  }

  public static MembersInjector<EmoHonorMessageService> create(
      Provider<PushManager> pushManagerProvider) {
    return new EmoHonorMessageService_MembersInjector(pushManagerProvider);
  }

  @Override
  public void injectMembers(EmoHonorMessageService instance) {
    injectPushManager(instance, pushManagerProvider.get());
  }

  public static void injectPushManager(EmoHonorMessageService instance, PushManager pushManager) {
    // A direct field write, which requires pushManager in EmoHonorMessageService to be visible
    // from this package.
    instance.pushManager = pushManager;
  }
}
