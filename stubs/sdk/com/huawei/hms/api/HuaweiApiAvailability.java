/*
 * Stand-in for the Huawei HMS Push SDK (com.huawei.hms:push, not served by any registry): only the
 * members EmoNote calls, doing what the device service would.
 */
package com.huawei.hms.api;

import android.content.Context;

/** Reports HMS Core as available (0 = ConnectionResult.SUCCESS). */
public class HuaweiApiAvailability {
  private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

  public static HuaweiApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isHuaweiMobileServicesAvailable(Context context) {
    return 0;
  }
}
