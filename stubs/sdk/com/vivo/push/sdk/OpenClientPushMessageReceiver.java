/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The app's vivo push receiver: the SDK delivers the regId and pushed messages here. */
public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String regId = intent.getStringExtra("regId");
    if (regId != null) onReceiveRegId(context, regId);
    String message = intent.getStringExtra("message");
    if (message != null) onTransmissionMessage(context, new UnvarnishedMessage(message));
  }

  public void onReceiveRegId(Context context, String regId) {}

  public void onTransmissionMessage(Context context, UnvarnishedMessage message) {}
}
