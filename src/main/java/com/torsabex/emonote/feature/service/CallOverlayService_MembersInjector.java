/*
 * Fills the call field of a CallOverlayService: injectMembers takes a CallController from the
 * stored provider and hands it to the static injectCall, which assigns the field directly.
 */
package com.torsabex.emonote.feature.service;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CallOverlayService_MembersInjector implements MembersInjector<CallOverlayService> {
  private final Provider<CallController> callProvider;

  public CallOverlayService_MembersInjector(Provider<CallController> callProvider) {
    this.callProvider = callProvider;
  }

  public static MembersInjector<CallOverlayService> create(
      Provider<CallController> callProvider) {
    return new CallOverlayService_MembersInjector(callProvider);
  }

  @Override
  public void injectMembers(CallOverlayService instance) {
    injectCall(instance, callProvider.get());
  }

  /**
   * The field is written with no checks. It must be visible from this package, and a null argument
   * is stored as it is.
   */
  public static void injectCall(CallOverlayService instance, CallController call) {
    instance.call = call;
  }
}
