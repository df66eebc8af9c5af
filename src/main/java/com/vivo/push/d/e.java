/*
 * Like the sibling runnable, checks a state for the stored context and reports any non-zero result
 * to the listener. Otherwise it builds a g from the stored long value, y.a() and a flag read from
 * the context, and wraps that g in an a. It submits the result with an f callback and a 3000 ms
 * limit.
 */
package com.vivo.push.d;

import android.content.Context;

import com.vivo.push.IPushActionListener;
import com.vivo.push.util.y;

final class e implements Runnable {
   final b d_3;
   final Context a;
   final IPushActionListener b_3;
   /**
    * Passed unchanged as the first argument of g, and never read when the state check returns
    * non-zero.
    */
   final long c;

   e(b outer, Context context, IPushActionListener listener, long value) {
      this.d_3 = outer;
      this.a = context;
      this.b_3 = listener;
      this.c = value;
   }

   @Override
   public final void run() {
      // a non-zero check result is reported directly; otherwise the request is queued with a 3 s timeout
      int state = b.access$73100(this.a);
      if (state != 0) {
         this.b_3.onStateChanged(state);
      } else {
         boolean flag = b.access$73700(this.a);
         a request = new a(new g(this.c, y.a(), flag));
         f callback = new f(this);
         com.vivo.push.restructure.request.b task = new com.vivo.push.restructure.request.b<>(request, callback, 3000L);
         com.vivo.push.restructure.request.d.a().a(task);
      }

   }
}
