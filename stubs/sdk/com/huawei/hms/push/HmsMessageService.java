/*
 * Stand-in for the Huawei HMS Push SDK (com.huawei.hms:push, not served by any registry): only the
 * members EmoNote calls, doing what the device service would.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import java.util.HashMap;
import java.util.Map;

/** The app's HMS message service: token refreshes and data messages arrive here. */
public class HmsMessageService extends Service {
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
      Bundle data = intent.getBundleExtra("data");
      if (data != null) {
        Map<String, String> map = new HashMap<>();
        for (String key : data.keySet()) map.put(key, data.getString(key));
        onMessageReceived(new RemoteMessage(map));
      }
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  public void onNewToken(String token) {}

  public void onTokenError(Exception e) {}

  public void onMessageReceived(RemoteMessage message) {}
}
