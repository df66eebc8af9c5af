/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.vivo.push.listener.IPushQueryActionListener;
import java.util.UUID;

/**
 * vivo push client: supported on this device. turnOnPush runs through the SDK's switch manager
 * (com.vivo.push.d.b); getRegId hands out one regId per process once push is on and also delivers
 * it to the app's receiver (action com.vivo.pushclient.action.RECEIVE). It stands in for the vivo
 * launcher's badge too: the badge broadcast sets getBadgeNumber, and each pushed message (push)
 * adds one and reaches the app's receiver.
 */
public class PushClient {
  public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
  static final String ACTION_BADGE = "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM";

  private static PushClient instance;
  private final Context context;
  private PushConfig config;
  private boolean turnedOn;
  private String regId;
  private int badgeNumber;

  private PushClient(Context context) {
    this.context = context;
    IntentFilter filter = new IntentFilter(ACTION_BADGE);
    BroadcastReceiver launcher = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        if (context.getPackageName().equals(intent.getStringExtra("packageName"))) {
          synchronized (PushClient.this) {
            badgeNumber = intent.getIntExtra("notificationNum", 0);
          }
        }
      }
    };
    if (android.os.Build.VERSION.SDK_INT >= 33) {
      context.registerReceiver(launcher, filter, Context.RECEIVER_EXPORTED);
    } else {
      context.registerReceiver(launcher, filter);
    }
  }

  public static synchronized PushClient getInstance(Context context) {
    // A new application (as each Robolectric test makes) gets a new client.
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new PushClient(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Always true here; the SDK reports whether the device supports vivo push.
   */
  public boolean isSupport() {
    return true;
  }

  /**
   * Checks nothing here; the SDK's checkManifest throws when the manifest lacks its declarations.
   */
  public void checkManifest() {}

  public synchronized void initialize(PushConfig config) {
    this.config = config;
  }

  public synchronized boolean isAgreed() {
    return config != null && config.isAgreePrivacyStatement();
  }

  public void turnOnPush(final IPushActionListener listener) {
    com.vivo.push.d.b.a().a(context, new IPushActionListener() {
      @Override
      public void onStateChanged(int state) {
        synchronized (PushClient.this) {
          if (state == 0) turnedOn = true;
        }
        listener.onStateChanged(state);
      }
    });
  }

  public void getRegId(IPushQueryActionListener listener) {
    String id;
    synchronized (this) {
      if (!turnedOn) {
        id = null;
      } else {
        if (regId == null) regId = "vivo-" + UUID.randomUUID();
        id = regId;
      }
    }
    if (id == null) {
      listener.onFail(1);
      return;
    }
    listener.onSuccess(id);
    context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()).putExtra("regId", id));
  }

  /** A message pushed to this device: the launcher badge goes up by one, the app's receiver gets it. */
  public void push(String content) {
    synchronized (this) {
      badgeNumber++;
    }
    context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()).putExtra("message", content));
  }

  public synchronized int getBadgeNumber() {
    return badgeNumber;
  }
}
