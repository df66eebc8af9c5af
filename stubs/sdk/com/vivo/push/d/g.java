/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push.d;

/** Payload of a switch request: an optional value, the time it was made, and the privacy consent. */
final class g {
  final long value;
  final long time;
  final boolean agreed;

  g(long time, boolean agreed) {
    this(0L, time, agreed);
  }

  g(long value, long time, boolean agreed) {
    this.value = value;
    this.time = time;
    this.agreed = agreed;
  }
}
