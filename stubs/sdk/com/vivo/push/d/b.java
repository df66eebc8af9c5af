/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push.d;

import android.content.Context;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The push switch: turning push on runs task c, which checks the device and queues request a. */
public final class b {
  /** State reported when the device does not support vivo push. */
  static final int STATE_UNSUPPORTED = 101;

  private static final b INSTANCE = new b();
  private final Executor executor = Executors.newSingleThreadExecutor();

  private b() {}

  public static b a() {
    return INSTANCE;
  }

  public void a(Context context, IPushActionListener listener) {
    executor.execute(new c(this, context, listener));
  }

  static int access$73100(Context context) {
    return PushClient.getInstance(context).isSupport() ? 0 : STATE_UNSUPPORTED;
  }

  static boolean access$73700(Context context) {
    return PushClient.getInstance(context).isAgreed();
  }
}
