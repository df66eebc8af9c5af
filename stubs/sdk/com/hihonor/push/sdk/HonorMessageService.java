/*
 * Stand-in for the Honor Push SDK (com.hihonor.mcs:push, not served by any registry): only the
 * members EmoNote calls, doing what the device service would.
 */
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's Honor message service: token refreshes and data messages arrive here. */
public class HonorMessageService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }


  /**
   * The device's push service reaches the app's service by an intent: "token" carries a new token,
   * "data" a data message.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String token = intent.getStringExtra("token");
      if (token != null) onNewToken(token);
      String data = intent.getStringExtra("data");
      if (data != null) onMessageReceived(new HonorPushDataMsg(data));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  public void onNewToken(String token) {}

  public void onMessageReceived(HonorPushDataMsg message) {}
}
