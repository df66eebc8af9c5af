/*
 * Starts the app's shared services once Hilt has injected the application. onCreate sets up the
 * media file cache and the pending invite store. It then gives ServicePayment the
 * PaymentRepository, read from the singleton component through AppEntryPoint, and a
 * RealPaymentLauncher. Last, it registers lifecycle callbacks that count started activities, so
 * WechatPayLauncher hears when the app returns to the foreground, and that keep
 * PaymentActivityHolder.current on the resumed activity.
 */
package com.torsabex.emonote

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.torsabex.emonote.core.media.MediaFileCache
import com.torsabex.emonote.core.payment.PaymentActivityHolder
import com.torsabex.emonote.core.payment.PaymentRepository
import com.torsabex.emonote.core.payment.RealPaymentLauncher
import com.torsabex.emonote.core.payment.WechatPayLauncher
import com.torsabex.emonote.core.util.PendingInvite
import com.torsabex.emonote.feature.service.ServicePayment
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.HiltAndroidApp
import dagger.hilt.components.SingletonComponent

@HiltAndroidApp
class EmoNoteApplication : Hilt_EmoNoteApplication() {

    /** Singletons the application reaches outside of injection. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AppEntryPoint {
        /**
         * Read once in onCreate and stored in ServicePayment.paymentRepo.
         */
        val paymentRepo: PaymentRepository
    }

    // Activities between onStart and onStop; 0 → 1 means the app came back to the foreground.
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        MediaFileCache.init(this)
        PendingInvite.init(this)
        val entryPoint = EntryPointAccessors.fromApplication(this, AppEntryPoint::class.java)
        ServicePayment.paymentRepo = entryPoint.paymentRepo
        ServicePayment.launcher = RealPaymentLauncher(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                // Example: in the background the count is 0, and returning starts one activity, so
                // 0 → 1 fires onForeground. Opening a second activity goes 1 → 2 → 1, because the
                // new one starts before the old one stops, so it does not fire.
                startedActivities++
                if (startedActivities == 1) WechatPayLauncher.onForeground()
            }

            override fun onActivityResumed(activity: Activity) {
                PaymentActivityHolder.current = activity
            }

            override fun onActivityPaused(activity: Activity) {
                // Cleared only if the holder still points at this activity, so a late callback
                // from another activity cannot wipe the current one.
                if (PaymentActivityHolder.current === activity) PaymentActivityHolder.current = null
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities--
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                // Drops a destroyed activity that was never paused out of the holder, so no
                // finished activity stays referenced.
                if (PaymentActivityHolder.current === activity) PaymentActivityHolder.current = null
            }
        })
    }
}
