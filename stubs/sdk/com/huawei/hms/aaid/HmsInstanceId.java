/*
 * Stand-in for the Huawei HMS Push SDK (com.huawei.hms:push, not served by any registry): only the
 * members EmoNote calls, doing what the device service would.
 */
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import java.util.Map;
import java.util.UUID;

/**
 * Hands out this device's push token for an app id, the same one for the process's lifetime, and
 * (as HMS Core would) delivers pushed data messages to the app's message service.
 */
public class HmsInstanceId {
  private static HmsInstanceId instance;
  private static String token;

  private final Context context;

  private HmsInstanceId(Context context) {
    this.context = context;
  }

  public static synchronized HmsInstanceId getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new HmsInstanceId(context.getApplicationContext());
    }
    return instance;
  }

  public synchronized String getToken(String appId, String scope) throws Exception {
    if (appId == null || appId.isEmpty()) throw new Exception("missing app id");
    if (token == null) token = "hms-" + UUID.randomUUID();
    return token;
  }

  /** A data message pushed to this device: sent to the app's service (MESSAGING_EVENT). */
  public void push(Map<String, String> data) {
    Bundle bundle = new Bundle();
    for (Map.Entry<String, String> e : data.entrySet()) bundle.putString(e.getKey(), e.getValue());
    context.startService(new Intent("com.huawei.push.action.MESSAGING_EVENT")
        .setPackage(context.getPackageName())
        .putExtra("data", bundle));
  }
}
