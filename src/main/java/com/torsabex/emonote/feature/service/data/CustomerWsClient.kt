/*
 * Keeps one customer-service chat socket open for a session id and turns its JSON frames into
 * typed events. connect stores the id and sets shouldRun, then open builds the URL with the stored
 * token, starts the ping loop and emits Connected. A failure of the current socket, or a close
 * while still running, goes to reconnect, which waits two seconds and reopens only if shouldRun
 * still holds. disconnect clears shouldRun first, so the close it causes does not trigger a retry.
 * Incoming text passes through handle, which drops what it cannot parse and emits the rest on
 * events.
 */
package com.torsabex.emonote.feature.service.data

import com.torsabex.emonote.BuildConfig
import com.torsabex.emonote.core.storage.TokenStore
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Connects to `wss://.../api/ws/customer-chat` for one active service session.
 *
 * The socket URL is derived from the HTTPS base with the scheme swapped. Incoming frames are
 * parsed into [CsWsEvent]s and emitted on [events].
 */
class CustomerWsClient @Inject constructor(
    private val okHttp: OkHttpClient,
    private val tokenStore: TokenStore,
) {
    /**
     * Unknown keys and loose JSON syntax in frames are accepted, so extra server fields do not
     * make payload decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val scope = CoroutineScope(SupervisorJob())

    /**
     * Events are sent with tryEmit, so once 32 events are buffered behind a slow collector,
     * further events are dropped instead of blocking the socket callback.
     */
    private val eventsInternal = MutableSharedFlow<CsWsEvent>(extraBufferCapacity = 32)
    val events: SharedFlow<CsWsEvent> = eventsInternal

    private var ws: WebSocket? = null
    private var sid: Long? = null
    private var shouldRun = false
    private var pingJob: Job? = null

    fun connect(sid: Long) {
        this.sid = sid
        shouldRun = true
        open()
    }

    /**
     * shouldRun is cleared before closing, so the ping loop stops on its next wake-up and onClosed
     * does not reconnect.
     */
    fun disconnect() {
        shouldRun = false
        pingJob?.cancel(); pingJob = null
        ws?.close(1000, null)
        ws = null
    }

    private fun wsUrl(sid: Long, token: String): String {
        // https://api.x/api → wss://api.x/api/ws/customer-chat
        val base = BuildConfig.BASE_URL.trimEnd('/')
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        return "$base/ws/customer-chat?token=$token&clientType=user&conversationSessionId=$sid"
    }

    private fun open() {
        // Without a session id or a token it returns quietly, so no Connected event is sent and no
        // retry is scheduled.
        val sessionId = sid ?: return
        val token = tokenStore.token ?: return  // not logged in → nothing to stream
        val request = Request.Builder().url(wsUrl(sessionId, token)).build()
        // OkHttp opens the socket asynchronously, so Connected is emitted before the handshake has
        // finished.
        ws = okHttp.newWebSocket(request, listener)
        startPing()
        eventsInternal.tryEmit(CsWsEvent.Connected)
    }

    private fun startPing() {
        pingJob?.cancel()
        pingJob = scope.launch {
            while (shouldRun) {
                delay(25_000)
                ws?.send("""{"type":"ping"}""")
            }
        }
    }

    /**
     * The ping is cancelled and ws is cleared, so later callbacks from the dead socket fail the
     * identity check. shouldRun is checked again after the 2 s delay, so a disconnect during the
     * wait stops the reopen.
     */
    private fun reconnect() {
        if (!shouldRun) return
        pingJob?.cancel()
        ws = null
        scope.launch {
            delay(2_000)
            if (shouldRun) open()
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Only the socket currently held in ws triggers a retry; callbacks from replaced or
            // discarded sockets are ignored.
            if (webSocket === ws) reconnect()
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (shouldRun && webSocket === ws) reconnect()
        }
    }

    private fun handle(text: String) {
        // Text that is not a JSON object, or has no type, produces no event.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val type = obj["type"]?.jsonPrimitive?.contentOrNullSafe() ?: return
        val payload = obj["payload"] as? JsonObject
        // A payload that fails to decode yields null and the frame is dropped. The exception is
        // service_ended, which is still emitted with a null reason.
        val event: CsWsEvent? = when (type) {
            "queue_status" -> payload?.let { decode<QueueStatusVO>(it) }?.let(CsWsEvent::QueueStatus)
            "service_status_changed" -> payload?.let { decode<ServiceStatusVO>(it) }?.let(CsWsEvent::ServiceStatus)
            "call_status_changed" -> payload?.let { decode<CallSessionVO>(it) }?.let(CsWsEvent::CallStatus)
            "service_ended" -> CsWsEvent.ServiceEnded(payload?.let { decode<ServiceEndedPayload>(it) }?.reason)
            // Payload-less frames (keyed on `type` only).
            "agent_ready_for_call" -> CsWsEvent.AgentReady
            "reserve_expired" -> CsWsEvent.ReserveExpired
            "extend_card" -> CsWsEvent.ExtendCard
            else -> null  // unknown type → ignore
        }
        event?.let { eventsInternal.tryEmit(it) }
    }

    private inline fun <reified T> decode(obj: JsonObject): T? =
        runCatching { json.decodeFromJsonElement<T>(obj) }.getOrNull()
}

/**
 * Any exception while reading content becomes null.
 */
internal fun JsonPrimitive.contentOrNullSafe(): String? =
    runCatching { content }.getOrNull()
