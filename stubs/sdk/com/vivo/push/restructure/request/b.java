/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push.restructure.request;

import java.util.concurrent.Callable;

/** A queued request: the work, the callback for its result, and its time limit in ms. */
public class b<T> {
  final Callable<T> request;
  final IPushRequestCallback<T> callback;
  final long timeoutMs;

  public b(Callable<T> request, IPushRequestCallback<T> callback, long timeoutMs) {
    this.request = request;
    this.callback = callback;
    this.timeoutMs = timeoutMs;
  }
}
