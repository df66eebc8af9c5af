/*
 * Runnable that, when run, calls d.access$73100 with "" in place of a profile id, the stored
 * callback and operation code 3.
 */
package com.vivo.push.e;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.w;

final class g implements Runnable {
   final d b;
   final IPushRequestCallback a;

   g(d outer, IPushRequestCallback callback) {
      this.b = outer;
      this.a = callback;
   }

   @Override
   public final void run() {
      w.e("delete all profileIds");
      d.access$73100(this.b, "", this.a, 3);
   }
}
