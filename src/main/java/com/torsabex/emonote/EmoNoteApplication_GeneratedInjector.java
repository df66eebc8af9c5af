package com.torsabex.emonote;

/**
 * Hook the singleton component implements so Hilt_EmoNoteApplication can inject the application.
 */
public interface EmoNoteApplication_GeneratedInjector {
  /**
   * Called once from Hilt_EmoNoteApplication.onCreate, guarded by its injected flag.
   */
  void injectEmoNoteApplication(EmoNoteApplication emoNoteApplication);
}
