/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push.e;

import com.vivo.push.restructure.request.IPushRequestCallback;
import java.util.LinkedHashSet;
import java.util.Set;

/** The app's profile ids: tasks e, f and g add one, delete one or delete all (ops 1, 2, 3). */
public final class d {
  private final Set<String> profileIds = new LinkedHashSet<>();

  @SuppressWarnings({"rawtypes", "unchecked"})
  static void access$73100(d outer, String profileId, IPushRequestCallback callback, int op) {
    outer.a(profileId, callback, op);
  }

  private void a(String profileId, IPushRequestCallback<Integer> callback, int op) {
    synchronized (profileIds) {
      if (op == 1) profileIds.add(profileId);
      else if (op == 2) profileIds.remove(profileId);
      else if (op == 3) profileIds.clear();
    }
    callback.onSuccess(0);
  }
}
