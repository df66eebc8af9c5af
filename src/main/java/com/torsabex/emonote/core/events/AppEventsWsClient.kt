/*
 * Keeps one app-events WebSocket open while running, and turns each server "invalidate" message
 * into a SceneRefreshGate expiry plus a DataEventBus post. connect and reconnect set shouldRun,
 * advance connectionGeneration and call open. open either builds the socket and starts the 25s
 * ping, or retries every second while no token is present. Listener callbacks ignore any socket
 * other than the current ws. Failures and unexpected closes go to scheduleReconnect, which backs
 * off and, after three consecutive failures, starts degraded polling of the membership domains; a
 * later onOpen resets all of that.
 */
package com.torsabex.emonote.core.events

import android.util.Log
import com.torsabex.emonote.BuildConfig
import com.torsabex.emonote.core.storage.TokenStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 登录后常驻连接远端 (`/ws/app-events?token=<jwt>`)，收服务端 `invalidate` 信号后
 * 投递到 [DataEventBus]。
 *
 * - 25s 协议心跳 `{"type":"ping"}`。
 * - 断线指数退避重连（2s→30s，±20% jitter）；token 缺失时短退避等登录态就绪（不入指数）。
 * - `connect()`/`disconnect()`/`reconnect()` 经 `@Synchronized` 串行化，防双 WebSocket。
 * - 降级：`scheduleReconnect()` 累计 [DEGRADED_AFTER_FAILURES] 次失败后启动 [degradedJob]，
 *   按 [DEGRADED_INTERVAL_MS] 对成员态域（MEMBERSHIP/MIRROR_QUOTA）做兜底刷新；
 *   `onOpen` 重连成功立即 [stopDegradedPolling]。
 */
@Singleton
class AppEventsWsClient @Inject constructor(
  private val okHttp: OkHttpClient,
  private val tokenStore: TokenStore,
) {
  // JSON 信封宽松：忽略未知键。
  private val json = Json { ignoreUnknownKeys = true; isLenient = true }

  /**
   * SupervisorJob keeps a failing ping, reconnect or degraded job from cancelling the other jobs
   * in this scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * The listener compares callbacks against this reference, so only the socket opened last is
   * acted on; null means no current socket.
   */
  @Volatile private var ws: WebSocket? = null
  @Volatile private var shouldRun = false
  private var reconnectJob: Job? = null
  private var pingJob: Job? = null
  /**
   * Doubles after each scheduled reconnect delay and is capped at 30000: 2000, 4000, 8000, 16000,
   * 30000.
   */
  private var backoffMs = INITIAL_BACKOFF_MS
  // 递增的连接版本令牌。每次打开/断开前都会推进，过期的重连任务据此静默丢弃。
  @Volatile private var connectionGeneration = 0L

  // 连续失败计数；达到 DEGRADED_AFTER_FAILURES 后启动成员态兜底轮询。重连成功 / 主动断开重置。
  private var failureCount = 0
  // 降级重刷任务；断流期间存活，onOpen 重连成功后取消。
  private var degradedJob: Job? = null

  /** 幂等：已在跑则忽略。 */
  @Synchronized
  fun connect() {
    // A second connect while running does nothing; reconnect is the way to force a fresh socket.
    if (shouldRun) return
    shouldRun = true
    // 每条新生命周期发一版本 —— 旧世代残留的重连任务均失效。
    connectionGeneration++
    val gen = connectionGeneration
    // A new lifecycle starts with no failures and the shortest backoff.
    failureCount = 0
    backoffMs = INITIAL_BACKOFF_MS
    open(gen)
  }

  /** 幂等：停止连接并取消所有任务。 */
  @Synchronized
  fun disconnect() {
    // Clearing shouldRun ends the ping and degraded loops and makes open and scheduleReconnect
    // return early.
    shouldRun = false
    // 使任何待定重连的世代失效。
    connectionGeneration++
    reconnectJob?.cancel(); reconnectJob = null
    degradedJob?.cancel(); degradedJob = null
    pingJob?.cancel(); pingJob = null
    failureCount = 0
    // ws is cleared before close so callbacks from the closing socket fail the identity check and
    // schedule nothing.
    val s = ws; ws = null
    s?.close(1000, null)
  }

  /**
   * 关闭现有 socket 并取消重连/降级/心跳任务，重置退避后重新打开连接。
   */
  @Synchronized
  fun reconnect() {
    // 先废除所有待定的重连，再让新生命周期正常前进。
    connectionGeneration++
    val gen = connectionGeneration
    reconnectJob?.cancel(); reconnectJob = null
    degradedJob?.cancel(); degradedJob = null
    pingJob?.cancel(); pingJob = null
    val s = ws
    ws = null
    s?.close(1000, null)
    // Set only after the old socket is dropped, so reconnect also restarts a client that was
    // disconnected.
    shouldRun = true
    failureCount = 0
    backoffMs = INITIAL_BACKOFF_MS
    open(gen)
  }

  // http(s)://…/api → ws(s)://…/api/ws/app-events
  private fun wsUrl(token: String): String =
    (BuildConfig.BASE_URL.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")) +
      "/ws/app-events?token=$token"

  /**
   * Synchronized because it is also entered from reconnect jobs running on IO threads.
   */
  @Synchronized
  private fun open(gen: Long) {
    // Jobs created for an older generation end here without opening anything.
    if (!shouldRun || gen != connectionGeneration) return
    val token = tokenStore.token
    if (token == null) {
      // 无 token：每 1s 短轮询等登录态就绪，不计入退避 backoffMs。
      reconnectJob?.cancel()
      // This retry keeps the same gen, so a later connect, reconnect or disconnect cancels it;
      // failureCount and backoffMs are not touched.
      reconnectJob = scope.launch {
        delay(1_000)
        if (shouldRun && gen == connectionGeneration) open(gen)
      }
      return
    }
    val request = Request.Builder().url(wsUrl(token)).build()
    // newWebSocket returns at once; the outcome arrives later through the listener.
    ws = okHttp.newWebSocket(request, listener)
    startPing()
  }

  private fun startPing() {
    // The loop checks only shouldRun and sends on whatever ws is current; send is skipped while ws
    // is null.
    pingJob?.cancel()
    pingJob = scope.launch {
      while (shouldRun) {
        delay(25_000)
        ws?.send("""{"type":"ping"}""")
      }
    }
  }

  // 断线：退避（2s→30s，±20% jitter）后重连。
  @Synchronized
  private fun scheduleReconnect() {
    if (!shouldRun) return
    pingJob?.cancel()
    // Callbacks still arriving from the failed socket no longer match ws and are ignored.
    ws = null
    // 推进世代，使待定的重连任务过期。
    connectionGeneration++
    val gen = connectionGeneration
    // 降级：累计失败达阈值 → 启动成员态兜底轮询（已在跑则不重复启动）。
    failureCount++
    if (failureCount >= DEGRADED_AFTER_FAILURES) startDegradedPolling()
    reconnectJob?.cancel()
    reconnectJob = scope.launch {
      // Math.random gives [0,1), so with backoffMs 2000 the jitter lies in [-400, 400) and the
      // delay in [1600, 2400); the floor is 500.
      val jitter = (backoffMs * 0.2 * (Math.random() * 2 - 1)).toLong()
      delay((backoffMs + jitter).coerceAtLeast(500))
      // Doubling happens only after the delay finishes, so a job cancelled while waiting leaves
      // backoffMs unchanged.
      backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
      if (shouldRun && gen == connectionGeneration) open(gen)
    }
  }

  /**
   * 断流降级：每 [DEGRADED_INTERVAL_MS] 对成员态域做一次兜底刷新（SceneRefreshGate 失效 +
   * DataEventBus 投递）。随 WS 重连成功（[stopDegradedPolling]）或 [disconnect] 结束；
   * 已在跑则不重复启动。
   */
  private fun startDegradedPolling() {
    // Repeated failures past the threshold reuse the running job instead of starting another.
    if (degradedJob?.isActive == true) return
    degradedJob = scope.launch {
      while (shouldRun) {
        delay(DEGRADED_INTERVAL_MS)
        if (!shouldRun) return@launch
        // The gate is expired before the post, in the same order as handle uses.
        SceneRefreshGate.invalidate(DEGRADED_DOMAINS)
        DataEventBus.post(DEGRADED_DOMAINS, DataEventOrigin.REMOTE)
      }
    }
  }

  private fun stopDegradedPolling() {
    degradedJob?.cancel(); degradedJob = null
  }

  private fun handle(text: String) {
    // Text that is not a JSON object is dropped silently.
    val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
    val type = (root["type"] as? JsonPrimitive)?.contentOrNullSafe() ?: return
    if (type != "invalidate") return // pong 等非事件类型：忽略
    val payload = root["payload"] as? JsonObject ?: return
    val domains = (payload["domains"] as? JsonArray)
      ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNullSafe() } ?: return
    // Codes that fromCode rejects are dropped and duplicates collapse, so two known codes plus one
    // unknown post a set of two.
    val recognized = domains.mapNotNull { DataDomain.fromCode(it) }.toSet()
    if (recognized.isEmpty()) {
      // No domain code was recognized — log the received codes instead of swallowing them.
      Log.w(TAG, "\uD83D\uDCE9 收到失效信号但没有一个域能识别: $domains")
    } else {
      Log.i(TAG, "\uD83D\uDCE9 收到失效信号: ${recognized.map { it.code }}")
      // Expire the matching SceneRefreshGate entries before posting the event.
      SceneRefreshGate.invalidate(recognized)
      DataEventBus.post(recognized, DataEventOrigin.REMOTE)
    }
  }

  private val listener = object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      // A socket that opens after it was replaced is closed immediately.
      if (webSocket !== ws) { webSocket.close(1000, null); return }
      Log.i(TAG, "\uD83D\uDD0C /ws/app-events 已连接")
      failureCount = 0
      backoffMs = INITIAL_BACKOFF_MS
      stopDegradedPolling() // WS 重连成功 → 终止兜底轮询
      // 连上后对全部域投递一次刷新。
      DataEventBus.post(DataDomain.values().toSet(), DataEventOrigin.RECONNECT)
    }
    // Messages from stale sockets are discarded.
    override fun onMessage(webSocket: WebSocket, text: String) { if (webSocket === ws) handle(text) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      if (webSocket === ws) { android.util.Log.w(TAG, "\u274C /ws/app-events 断开(code=${response?.code}) ${t.message}"); scheduleReconnect() }
    }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
      // Unlike onFailure, this checks shouldRun itself; scheduleReconnect rechecks it either way.
      if (webSocket === ws && shouldRun) { android.util.Log.w(TAG, "\uD83D\uDD0C /ws/app-events 被关闭 code=$code reason=$reason"); scheduleReconnect() }
    }
  }

  private companion object {
    /**
     * Bounds for the reconnect backoff in milliseconds.
     */
    const val INITIAL_BACKOFF_MS = 2_000L
    const val MAX_BACKOFF_MS = 30_000L
    const val TAG = "AppEvents"
    // 断流降级：连续失败达阈值后，每隔此间隔对成员态域兜底刷新一次。
    const val DEGRADED_AFTER_FAILURES = 3
    const val DEGRADED_INTERVAL_MS = 120_000L // 2min
    // 降级兜底只作用于成员态域。
    val DEGRADED_DOMAINS = setOf(DataDomain.MEMBERSHIP, DataDomain.MIRROR_QUOTA)
  }
}

// Returns the primitive's content, or null if reading it throws.
internal fun JsonPrimitive.contentOrNullSafe(): String? =
  runCatching { content }.getOrNull()
