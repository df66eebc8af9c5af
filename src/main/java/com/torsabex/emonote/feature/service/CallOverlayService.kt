/*
 * Keeps a floating call button over other apps while a call flow is active and the app is in the
 * background. onCreate combines the controller's call state with the process-wide appVisible flag,
 * which MainActivity sets through setAppVisible. For each emission it does one of three things: it
 * stops the service when the flow is NONE, hides the button and resyncs when the app comes back to
 * the foreground, or shows the button. showBall and hideBall share the single ball reference, and
 * a tap on the button restores the call before bringing MainActivity forward.
 */
package com.torsabex.emonote.feature.service

import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.torsabex.emonote.MainActivity
import com.torsabex.emonote.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 会话级悬浮球：服务窗口存在且 App 不可见时，在其他应用之上显示通话悬浮球（需悬浮窗权限），
 * 点击回到 App 并展开通话页。App 回到前台时收起悬浮球并向后端对账；服务窗口关闭后自行停止。
 */
@AndroidEntryPoint
class CallOverlayService : Hilt_CallOverlayService() {

    @Inject lateinit var call: CallController

    /**
     * Main.immediate keeps collection and every WindowManager call on the main thread; onDestroy
     * cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var ball: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        scope.launch {
            // Seeded from the current value so that the first emission does not count as a return
            // to the foreground. A resync runs only after the app has been hidden and then shown
            // again, and a later state change while visible does not repeat it.
            var wasVisible = appVisible.value
            combine(call.state, appVisible) { st, visible -> st.flowState to visible }.collect { (flow, visible) ->
                if (flow == FlowState.NONE) {
                    hideBall()
                    stopSelf()
                    return@collect
                }
                if (visible) {
                    hideBall()
                    if (!wasVisible) call.resyncOnForeground()
                } else {
                    showBall()
                }
                wasVisible = visible
            }
        }
    }

    override fun onDestroy() {
        hideBall()
        scope.cancel()
        super.onDestroy()
    }

    private fun showBall() {
        // showBall is called on every emission while the app is hidden, so this guard keeps it to
        // one ball. Without overlay permission nothing is shown, and a later emission tries again.
        if (ball != null || !Settings.canDrawOverlays(this)) return
        val wm = getSystemService(WindowManager::class.java) ?: return
        // BALL_SIZE is in dp. For example, 48 at density 2.5 gives 120 px, and toInt truncates any
        // fraction.
        val size = (CallController.BALL_SIZE * resources.displayMetrics.density).toInt()
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and the gravity pins the
        // ball to the right edge, vertically centred.
        val params = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        val view = ImageView(this).apply {
            setImageResource(R.drawable.ic_tab_service)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xFF333333.toInt())
            }
            contentDescription = "返回通话"
            setOnClickListener { openCall() }
        }
        // ball is set only after addView succeeds, so hideBall never removes a view that was never
        // attached.
        runCatching {
            wm.addView(view, params)
            ball = view
        }
    }

    private fun hideBall() {
        val view = ball ?: return
        // Cleared before removal, so that even if removeView throws, the next showBall can add a
        // fresh view.
        ball = null
        runCatching { getSystemService(WindowManager::class.java)?.removeView(view) }
    }

    private fun openCall() {
        call.restore()
        // NEW_TASK is needed to start an activity from a service context; REORDER_TO_FRONT brings
        // an existing MainActivity instance to the front.
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            ),
        )
    }

    companion object {
        /**
         * Starts as true, so no ball appears until MainActivity reports that it is hidden. Because
         * it lives in the companion, it outlives any single service instance.
         */
        private val appVisible = MutableStateFlow(true)

        /** MainActivity 的 onStart/onStop 调用：App 是否对用户可见。 */
        fun setAppVisible(visible: Boolean) {
            appVisible.value = visible
        }
    }
}
