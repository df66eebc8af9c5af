/*
 * Runnable that checks a state for the stored context and either reports it to the listener or
 * submits a request. On the request path it reads a flag from the same context and combines it
 * with y.a() into a g, which it wraps in an a. It then submits a task built from that request and
 * a d callback through com.vivo.push.restructure.request.d.a().
 */
package com.vivo.push.d;

import android.content.Context;

import com.vivo.push.IPushActionListener;
import com.vivo.push.util.y;

final class c implements Runnable {
   final b c;
   final Context a;
   final IPushActionListener b_3;

   c(b outer, Context context, IPushActionListener listener) {
      this.c = outer;
      this.a = context;
      this.b_3 = listener;
   }

   @Override
   public final void run() {
      // a non-zero check result is reported directly; otherwise the request is queued with a 3 s timeout
      int state = b.access$73100(this.a);
      if (state != 0) {
         this.b_3.onStateChanged(state);
      } else {
         boolean flag = b.access$73700(this.a);
         a request = new a(new g(y.a(), flag));
         // The callback is given this runnable, so the stored listener and context are reachable
         // from it.
         d callback = new d(this);
         com.vivo.push.restructure.request.b task = new com.vivo.push.restructure.request.b<>(request, callback, 3000L);
         com.vivo.push.restructure.request.d.a().a(task);
      }

   }
}
