/*
 * Declares the entry point a Hilt component uses to inject fields into a CallOverlayService.
 */
package com.torsabex.emonote.feature.service;

public interface CallOverlayService_GeneratedInjector {
  void injectCallOverlayService(CallOverlayService callOverlayService);
}
