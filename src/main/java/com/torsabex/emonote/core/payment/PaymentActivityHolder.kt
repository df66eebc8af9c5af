/*
 * Keeps the payment Activity weakly, so holding it never stops garbage collection.
 */
package com.torsabex.emonote.core.payment

import android.app.Activity
import java.lang.ref.WeakReference

object PaymentActivityHolder {
    @Volatile
    private var ref: WeakReference<Activity>? = null

    var current: Activity?
        get() = ref?.get()
        set(value) {
            // Assigning null clears it; reads return null once collected.
            ref = value?.let { WeakReference(it) }
        }
}
