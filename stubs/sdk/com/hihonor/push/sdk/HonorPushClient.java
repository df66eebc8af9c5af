/*
 * Stand-in for the Honor Push SDK (com.hihonor.mcs:push, not served by any registry): only the
 * members EmoNote calls, doing what the device service would.
 */
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.Intent;
import java.util.UUID;

/**
 * Honor push client: supported on this device; hands out one token per process once initialised,
 * and delivers pushed data messages to the app's message service.
 */
public class HonorPushClient {
  private static final HonorPushClient INSTANCE = new HonorPushClient();
  private Context context;
  private String token;

  public static HonorPushClient getInstance() {
    return INSTANCE;
  }

  public synchronized void init(Context context, boolean autoInitToken) {
    this.context = context.getApplicationContext();
  }

  /**
   * Always true here; the SDK checks that the device has Honor push services.
   */
  public boolean checkSupportHonorPush(Context context) {
    return true;
  }

  public void getPushToken(HonorPushCallback<String> callback) {
    String result;
    synchronized (this) {
      if (context == null) {
        result = null;
      } else {
        if (token == null) token = "honor-" + UUID.randomUUID();
        result = token;
      }
    }
    if (result == null) callback.onFailure(-1, "not initialized");
    else callback.onSuccess(result);
  }

  /** A data message pushed to this device: sent to the app's service (MESSAGING_EVENT). */
  public void push(String data) {
    context.startService(new Intent("com.hihonor.push.action.MESSAGING_EVENT")
        .setPackage(context.getPackageName())
        .putExtra("data", data));
  }
}
