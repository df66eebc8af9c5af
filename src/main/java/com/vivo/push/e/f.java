/*
 * Runnable that, when run, passes the stored profile id and callback to d.access$73100 with
 * operation code 2, after the "delete profileId" message.
 */
package com.vivo.push.e;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.w;

final class f implements Runnable {
   final d c;
   final String a;
   final IPushRequestCallback b;

   f(d outer, String profileId, IPushRequestCallback callback) {
      this.c = outer;
      this.a = profileId;
      this.b = callback;
   }

   @Override
   public final void run() {
      w.e("delete profileId");
      d.access$73100(this.c, this.a, this.b, 2);
   }
}
