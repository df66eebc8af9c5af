/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push.restructure.request;

public interface IPushRequestCallback<T> {
  void onSuccess(T result);

  void onError(int code);
}
