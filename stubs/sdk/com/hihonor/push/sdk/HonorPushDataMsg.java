/*
 * Stand-in for the Honor Push SDK (com.hihonor.mcs:push, not served by any registry): only the
 * members EmoNote calls, doing what the device service would.
 */
package com.hihonor.push.sdk;

/** A pushed data message: its payload string. */
public class HonorPushDataMsg {
  private final String data;

  public HonorPushDataMsg(String data) {
    this.data = data;
  }

  public String getData() {
    return data;
  }
}
