/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push.d;

import java.util.concurrent.Callable;

/** A switch request: the push service accepts it (state 0) only with the privacy consent. */
final class a implements Callable<Integer> {
  /** State reported when the privacy statement was not agreed. */
  static final int STATE_NO_CONSENT = 102;

  final g payload;

  a(g payload) {
    this.payload = payload;
  }

  @Override
  public Integer call() {
    return payload.agreed ? 0 : STATE_NO_CONSENT;
  }
}
