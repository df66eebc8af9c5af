/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push.sdk;

/** A pushed message: its content. */
public class UnvarnishedMessage {
  private final String content;

  public UnvarnishedMessage(String content) {
    this.content = content;
  }

  public String getContent() {
    return content;
  }
}
