/*
 * Stand-in for the Huawei HMS Push SDK (com.huawei.hms:push, not served by any registry): only the
 * members EmoNote calls, doing what the device service would.
 */
package com.huawei.hms.push;

import java.util.Collections;
import java.util.Map;

/** A pushed data message: its key/value data. */
public class RemoteMessage {
  private final Map<String, String> data;

  public RemoteMessage(Map<String, String> data) {
    this.data = data == null ? Collections.<String, String>emptyMap() : data;
  }

  public Map<String, String> getDataOfMap() {
    return data;
  }
}
