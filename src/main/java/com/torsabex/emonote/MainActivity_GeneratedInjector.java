package com.torsabex.emonote;

/**
 * Hook the activity component implements so the activity can request field injection.
 */
public interface MainActivity_GeneratedInjector {
  /**
   * Implemented by ActivityC and called once from Hilt_MainActivity.inject.
   */
  void injectMainActivity(MainActivity mainActivity);
}
