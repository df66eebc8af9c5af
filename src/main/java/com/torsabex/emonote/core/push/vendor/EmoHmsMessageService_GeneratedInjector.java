/*
 * Declares the method through which the component injects an EmoHmsMessageService's fields.
 */
package com.torsabex.emonote.core.push.vendor;

public interface EmoHmsMessageService_GeneratedInjector {
  void injectEmoHmsMessageService(EmoHmsMessageService emoHmsMessageService);
}
