/*
 * Stand-in for the OPPO/HeyTap MSP Push SDK (com.heytap.msp:push, not served by any registry): only
 * the members EmoNote calls, doing what the device service would.
 */
package com.heytap.msp.push;

import android.content.Context;
import com.heytap.msp.push.callback.ICallBackResultService;
import java.util.UUID;

/** HeyTap push: supported on this device; register answers with one registerId per process. */
public final class HeytapPushManager {
  private static Context context;
  private static String registerId;

  private HeytapPushManager() {}

  public static synchronized void init(Context ctx, boolean debug) {
    context = ctx.getApplicationContext();
  }

  /**
   * Always true here; the SDK checks whether the device has the push service.
   */
  public static boolean isSupportPush(Context ctx) {
    return true;
  }

  public static void register(Context ctx, String appKey, String appSecret, ICallBackResultService callback) {
    String id;
    synchronized (HeytapPushManager.class) {
      if (context == null || appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
        id = null;
      } else {
        if (registerId == null) registerId = "oppo-" + UUID.randomUUID();
        id = registerId;
      }
    }
    if (id == null) callback.onError(-1, "register failed", ctx.getPackageName(), null);
    else callback.onRegister(0, id, ctx.getPackageName(), null);
  }
}
