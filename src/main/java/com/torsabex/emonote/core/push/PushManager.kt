/*
 * Drives push for the app. bootstrap creates notification channels and asks the registry's
 * provider for a token, didRegister caches it, and syncToken uploads it once the user is signed
 * in. Auth flows collected in init re-run the upload on login and unregister the token on
 * sign-out. A tapped notification goes through route, which resolves a PushDestination, switches
 * tabs or restores the call window, records a pending mirror diary id, and publishes the deep
 * link.
 */
package com.torsabex.emonote.core.push

import android.content.Context
import android.util.Log
import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.core.network.apiCallUnit
import com.torsabex.emonote.feature.main.MainTab
import com.torsabex.emonote.feature.main.MainTabSelection
import com.torsabex.emonote.feature.service.CallController
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 推送中枢。
 *
 * 职责：
 * - 启动时向本机厂商通道申请 token；
 * - 登录后上报 token（device_type=android + channel），退出时注销；
 * - 只在厂商通道上报，不向未知通道上报；
 * - 点通知后路由：切换主 Tab / 恢复通话窗口，并发布深链事件；
 * - 角标：退出或清角标时清本地角标，已登录时上报已读。
 */
@Singleton
class PushManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authStore: AuthStore,
    private val pushApi: PushApiService,
    private val channels: PushChannelRegistry,
    private val vivoLauncherBadge: VivoLauncherBadge,
    private val mainTabSelection: MainTabSelection,
    private val callControllerProvider: Lazy<CallController>,
) {

    companion object {
        private const val TAG = "PushManager"

        /** 请求通知权限时使用的 requestCode。 */
        const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
    }

    /**
     * SupervisorJob stops a failed child, such as a network call, from cancelling the auth
     * collectors started in init. Nothing in this class cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ---- token 上报 --------------------------------------------------------

    /** 最近一次拿到的 token（注册/注销用）。 */
    private var deviceToken: String? = null

    /** 拿到 token 的推送通道（NONE = 未知）。 */
    private var tokenChannel: PushChannel = PushChannel.NONE

    /** 最近一次已上报的 token，避免重复上报；上报失败时清空以便重试。 */
    private var lastUploaded: String? = null

    init {
        // 退出 → 清角标 + 注销 token。
        scope.launch {
            // Only positive values trigger unregistering. A collected value of 0 is ignored, while
            // each value above 0 runs unregisterOnLogout.
            authStore.signedOut.collect { version ->
                if (version > 0L) unregisterOnLogout()
            }
        }
        // 登录 → 上报已拿到的 token。
        scope.launch {
            // Each non-null auth token retries the upload. If no device token has arrived yet,
            // syncToken returns early and the later didRegister call performs the upload instead.
            authStore.token.collect { if (it != null) syncToken() }
        }
    }

    // ---- 深链 --------------------------------------------------------------

    /** 点推送后发给收件箱壳的深链事件。 */
    private val deepLinks = PushDeepLinkEventQueue()
    val deepLink: Flow<PushDeepLink> = deepLinks.flow

    /** 推送路由到镜像报告时待打开的日记 id，打开后由 [consumePendingMirror] 清除。 */
    private val _pendingMirrorDiaryId = MutableStateFlow<Long?>(null)
    val pendingMirrorDiaryId: StateFlow<Long?> = _pendingMirrorDiaryId.asStateFlow()

    /** 收件箱壳处理完镜像深链后清除，避免重复打开。 */
    fun consumePendingMirror(diaryId: Long) {
        // compareAndSet clears the value only while it still equals diaryId. A newer id written by
        // navigate in the meantime therefore survives.
        _pendingMirrorDiaryId.compareAndSet(diaryId, null)
    }

    // ---- 对外入口 ----------------------------------------------------------

    /** App 启动入口：创建通知渠道 + 向本机厂商通道申请 token。 */
    fun bootstrap() {
        PushNotifications.ensureChannels(context)
        // The token request is asynchronous. Uploading happens later, when the provider's callback
        // reaches didRegister.
        fetchAndStoreToken()
    }

    /**
     * 可用通道回调拿到 token。
     * token 未变时不重复上报。
     */
    fun didRegister(token: String, channel: PushChannel) {
        deviceToken = token
        tokenChannel = channel
        syncToken()
    }

    /**
     * 把缓存的 token 上报给后端（需已登录）。
     * 亦由 [didRegister] 在拿到 token 时尝试触发。
     */
    fun syncToken() {
        // Early returns cover three cases: no cached token, a token that was already uploaded, or
        // no login. The no-login case is retried when the auth token collector sees a login.
        val token = deviceToken ?: return
        if (token == lastUploaded) {
            return
        }
        if (!authStore.isLoggedIn) {
            return
        }

        // 只在厂商通道上报
        val channel = tokenChannel
        // A token is sent only for a vendor channel. fetchAndStoreToken always passes the
        // provider's channel, so this check only matters for direct callers of didRegister.
        if (!channel.isVendorChannel) {
            Log.w(TAG, "拿到 token 但通道未知，不上报")
            return
        }
        // lastUploaded is set before the request starts, so repeated calls during the upload do
        // not send the same token twice. The catch block resets it to null so that the next
        // syncToken call tries again.
        lastUploaded = token
        scope.launch {
            try {
                apiCallUnit {
                    pushApi.registerToken(
                        PushRegisterBody(token = token, deviceType = "android", channel = channel.wireName)
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still cancels normally. Any other
                // failure only clears lastUploaded.
                if (e is CancellationException) throw e
                lastUploaded = null
            }
        }
    }

    /** 登出：清本地角标 + 注销 token + 清除已上报记录。 */
    fun unregisterOnLogout() {
        // The token is captured before launching, so a didRegister that lands mid-coroutine does
        // not change which token gets unregistered. deviceToken itself is kept, and because
        // lastUploaded is cleared, the next login uploads that same token again.
        val token = deviceToken
        lastUploaded = null
        scope.launch {
            // The badge is cleared even when there is no token to unregister.
            vivoLauncherBadge.clear()
            if (token == null) {
                return@launch
            }
            try {
                apiCallUnit { pushApi.unregisterToken(PushUnregisterBody(token)) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
        }
    }

    /** 清角标：先清本地，再（已登录时）上报服务器已读。 */
    fun clearBadge() {
        // Login state is read on the calling thread at the time of the call, not inside the
        // coroutine.
        val loggedIn = authStore.isLoggedIn
        scope.launch {
            vivoLauncherBadge.clear()
            if (!loggedIn) {
                return@launch
            }
            try {
                apiCallUnit { pushApi.seen() }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
        }
    }

    /**
     * 路由一次推送：按 type/link 导航，并把深链发布给收件箱壳。
     */
    fun route(data: Map<String, String>) {
        // Example: a map with only "type" set to "report_ready" selects the PROFILE tab, then
        // publishes PushDeepLink("report_ready", null).
        val event = PushDeepLink(type = data["type"], link = data["link"])
        navigate(event)
        // 立即发布失败时改为在协程内挂起发布
        if (!deepLinks.tryPublish(event)) {
            scope.launch { deepLinks.publish(event) }
        }
    }

    /** 按推送目的地切换主 Tab 或恢复通话窗口。 */
    private fun navigate(event: PushDeepLink) {
        when (val destination = resolvePushDestination(event.type, event.link)) {
            PushDestination.ServiceCall -> {
                // 有通话窗口才恢复；没有就只切到服务 Tab
                val callController = callControllerProvider.get()
                if (callController.hasServiceWindow) {
                    callController.restore()
                } else {
                    mainTabSelection.select(MainTab.SERVICE)
                }
            }

            PushDestination.ServiceReports -> mainTabSelection.select(MainTab.PROFILE)
            is PushDestination.MirrorReport -> {
                mainTabSelection.select(MainTab.DIARY)
                // The tab is switched first, then the id is stored. It stays in
                // pendingMirrorDiaryId until a consumer calls consumePendingMirror with the same
                // id.
                _pendingMirrorDiaryId.value = destination.diaryId
            }

            PushDestination.None -> {
                // 不导航，深链事件仍会发布。
            }
        }
    }

    // ---- 内部 --------------------------------------------------------------

    /** 取本机可用通道拿 token；收到空 token 只打日志，不伪装任何通道。 */
    private fun fetchAndStoreToken() {
        val ch = channels.current
        if (ch == null) {
            Log.i(TAG, "本机无可用厂商推送通道(detected=${channels.detected.wireName})，跳过注册")
            return
        }
        // A null or empty token ends here with a log. didRegister receives only non-empty tokens,
        // tagged with the provider's own channel.
        ch.requestToken(context) { newToken ->
            if (newToken.isNullOrEmpty()) {
                Log.w(TAG, "通道 ${ch.channel.wireName} 未返回 token")
            } else {
                didRegister(newToken, ch.channel)
            }
        }
    }
}

/**
 * 按推送的 type / link 解析点击落点。先按 link 匹配，type 兜底；
 * link 比较前去掉 query 与 fragment。
 */
fun resolvePushDestination(type: String?, link: String?): PushDestination {
    val base = link?.substringBefore('?')?.substringBefore('#')
    // A digit run too large for a Long makes toLongOrNull return null, so the type checks below
    // decide the result.
    val diaryMirror = base?.let { DIARY_MIRROR.matchEntire(it) }
        ?.groupValues?.getOrNull(1)?.toLongOrNull()
    if (diaryMirror != null) return PushDestination.MirrorReport(diaryMirror)
    return when {
        // Each branch matches on either the exact base link or the type, tested top to bottom. For
        // example, link null with type "service_paused" gives ServiceCall.
        base == DIARY_CALL || type == "cs_ready" || type == "service_paused" ->
            PushDestination.ServiceCall
        base == DIARY_REPORTS || type == "report_ready" ->
            PushDestination.ServiceReports
        else -> PushDestination.None
    }
}

private const val DIARY_REPORTS = "emonote://service/reports"
private const val DIARY_CALL = "emonote://service/call"
private val DIARY_MIRROR = Regex("^emonote://diary/(\\d+)/mirror$")
