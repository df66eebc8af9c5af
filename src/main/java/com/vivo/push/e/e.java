/*
 * Runnable that, when run, passes the stored profile id and callback to d.access$73100 with
 * operation code 1, after the "add profileId" message.
 */
package com.vivo.push.e;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.w;

final class e implements Runnable {
   final d c;
   final String a;
   final IPushRequestCallback b;

   e(d outer, String profileId, IPushRequestCallback callback) {
      this.c = outer;
      this.a = profileId;
      this.b = callback;
   }

   @Override
   public final void run() {
      w.e("add profileId");
      d.access$73100(this.c, this.a, this.b, 1);
   }
}
