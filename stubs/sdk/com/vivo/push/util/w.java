/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push.util;

import android.util.Log;

/** The SDK's log. */
public final class w {
  private w() {}

  public static void e(String message) {
    Log.e("VivoPush", message);
  }
}
