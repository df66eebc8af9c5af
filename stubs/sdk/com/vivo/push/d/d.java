/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;

/** Result of task c's request, reported as a state to its listener. */
final class d implements IPushRequestCallback<Integer> {
  final c task;

  d(c task) {
    this.task = task;
  }

  @Override
  public void onSuccess(Integer state) {
    task.b_3.onStateChanged(state);
  }

  @Override
  public void onError(int code) {
    task.b_3.onStateChanged(code);
  }
}
