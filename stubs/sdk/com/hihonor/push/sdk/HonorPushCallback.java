/*
 * Stand-in for the Honor Push SDK (com.hihonor.mcs:push, not served by any registry): only the
 * members EmoNote calls, doing what the device service would.
 */
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
  void onSuccess(T result);

  void onFailure(int errorCode, String errorMessage);
}
