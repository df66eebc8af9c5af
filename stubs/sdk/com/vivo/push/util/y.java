/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push.util;

/** Clock of the SDK's requests. */
public final class y {
  private y() {}

  public static long a() {
    return System.currentTimeMillis();
  }
}
