/*
 * Declares the method through which the component injects an EmoHonorMessageService's fields.
 */
package com.torsabex.emonote.core.push.vendor;

public interface EmoHonorMessageService_GeneratedInjector {
  void injectEmoHonorMessageService(EmoHonorMessageService emoHonorMessageService);
}
