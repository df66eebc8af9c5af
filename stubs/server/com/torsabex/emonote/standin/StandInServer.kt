/*
 * Stand-in for EmoNote's own backend, which can't be had here: a small in-memory server on okhttp's
 * MockWebServer with a Dispatcher of its own (HTTP and WebSocket upgrade). It answers the endpoints
 * that the app calls, in the app's {code, message, data} envelope and JSON names, and does the real
 * work on its own state. The AI parts (companion hint, mirror report, voice) are plain stand-ins that
 * compute their answer from the entry's own text. Orders stay unpaid unless a test calls markPaid.
 * Started by the tests (in process) and by the start command, on the port that BuildConfig.BASE_URL
 * names; `StandInServer.main` runs it alone.
 */
package com.torsabex.emonote.standin

import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StandInServer(private val port: Int = 18080) {

    private val server = MockWebServer()
    private val ids = AtomicLong(1000)
    private fun nextId() = ids.incrementAndGet()

    // ---- state -------------------------------------------------------------------------------
    class User(val id: Long, var phone: String?, var nickname: String?) {
        val uid = "EMO" + (100000 + id)
        val inviteCode = "INV" + (1000 + id)
        var inviterId: Long? = null
        var archive: JsonObject? = null
        var unusedPaidServices = 0
        var passwordForMinor: String? = null
        var minorState = "NOT_ENABLED"
        var verified = false
        var isMinor = false
        val contacts = mutableListOf<JsonObject>()
        var agent: JsonObject? = null
        var deleted = false
        val pushTokens = mutableSetOf<String>()
        var pushSeen = 0
    }

    class Folder(val id: Long, val owner: Long, var name: String, var coverUrl: String?, var locked: Boolean, val isDefault: Boolean)

    class Entry(val id: Long, val owner: Long, var folderId: Long?, val clientToken: String?) {
        var title: String? = null
        var content = ""
        var contentRich: String? = null
        var diaryDate: String = LocalDate.now().toString()
        var contentVersion = 0L
        var semanticVersion = 0L
        var deleted = false
        var mirrorUsed = false
        var reportReadyAt = 0L
        var report: String? = null
        /** The report has been written and its generation time has passed. */
        val reportReady get() = report != null && System.currentTimeMillis() >= reportReadyAt
        var feedback: JsonObject? = null
        var safetyAcked = false
        val createdAt: String = LocalDateTime.now().format(TS)
        var updatedAt: String = createdAt
    }

    class QuotaLot(val id: Long, val remark: String, val total: Int, var remaining: Int, val source: String, val expiresAt: String)

    class Order(val orderNo: String, val owner: Long, val bizType: String, val productId: Long, val diaryId: Long?, val advisorId: Long?, val sessionId: Long?) {
        var status = "pending"
    }

    class Session(val id: Long, val owner: Long, val advisorId: Long, val diaryId: Long?) {
        var phase = "none"
        var agentReady = false
        var deadline = 0L
        var callId: Long? = null
        var callStatus = "none"
        var review: JsonObject? = null
        var reviewedAt: String? = null
        var actionGuide: String? = null
        val createdAt: String = LocalDate.now().toString()
    }

    val users = ConcurrentHashMap<Long, User>()
    private val accessTokens = ConcurrentHashMap<String, Long>()
    private val refreshTokens = ConcurrentHashMap<String, Long>()
    /** phone -> (code, scene, the signed-in user who asked, or null). */
    private val smsCodes = ConcurrentHashMap<String, Triple<String, String, Long?>>()
    val folders = ConcurrentHashMap<Long, Folder>()
    val entries = ConcurrentHashMap<Long, Entry>()
    private val tokenToEntry = ConcurrentHashMap<String, Long>()
    val quotaLots = ConcurrentHashMap<Long, MutableList<QuotaLot>>()
    val orders = ConcurrentHashMap<String, Order>()
    val sessions = ConcurrentHashMap<Long, Session>()
    private val uploads = ConcurrentHashMap<String, ByteArray>()
    private val appSockets = ConcurrentHashMap<Long, MutableList<WebSocket>>()
    private val chatSockets = ConcurrentHashMap<Long, MutableList<WebSocket>>()
    /** Set by a test's own call: the next account deletion is refused. */
    @Volatile var refuseNextDeletion = false
    /** Set by a test's own call: every request answers 503, as a server that is down. */
    @Volatile var down = false
    /** Set by a test's own call: the answer to each API path named here leaves this many ms late (a slow network). */
    @Volatile var answerDelaysMs = emptyMap<String, Long>()

    /** id, name, online; a test's own call may replace an entry (an advisor comes online). */
    val advisors = java.util.concurrent.CopyOnWriteArrayList(listOf(
        Triple(1L, "林老师", true), Triple(2L, "周老师", true), Triple(3L, "陈老师", false),
    ))
    /** The reviews given to [advisorId], newest first. */
    private fun reviews(advisorId: Long?) = sessions.values.filter { it.advisorId == advisorId && it.review != null }.sortedByDescending { it.reviewedAt }

    val baseUrl: String get() = "http://127.0.0.1:$port/api/"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    // ---- calls of the stand-in's own, for tests ------------------------------------------------
    /** The last SMS code sent to [phone] (the real service would text it). */
    fun smsCode(phone: String): String? = smsCodes[phone]?.first

    fun markPaid(orderNo: String) {
        val order = orders[orderNo] ?: return
        if (order.status == "paid") return
        order.status = "paid"
        when (order.bizType) {
            "mirror_bundle" -> {
                val product = mirrorProducts.first { it.first == order.productId }
                lots(order.owner) += QuotaLot(nextId(), "购买" + product.second, product.third, product.third, "paid", LocalDate.now().plusDays(365).toString())
                invalidate(order.owner, "mirror_quota")
            }
            "one_on_one" -> { users[order.owner]?.let { it.unusedPaidServices++ }; invalidate(order.owner, "service_state") }
            "one_on_one_extend" -> sessions[order.sessionId]?.let { s ->
                s.deadline += 30 * 60_000L; pushServiceStatus(s); invalidate(order.owner, "service_state")
            }
        }
    }

    /** Every access token stops working (as when they expire); refresh tokens still do. */
    fun expireAccessTokens() = accessTokens.clear()

    /** The session is rejected outright: neither access nor refresh tokens work. */
    fun revokeSessions() { accessTokens.clear(); refreshTokens.clear() }

    /** The advisor of [sessionId] joins and is ready for the call. */
    fun advisorReady(sessionId: Long) {
        val s = sessions[sessionId] ?: return
        s.agentReady = true
        if (s.deadline == 0L) s.deadline = System.currentTimeMillis() + 30 * 60_000L
        pushServiceStatus(s)
        chat(s.id, "agent_ready_for_call", null)
    }

    /** The advisor ends the service, with the report's [actionGuide] that the advisor wrote. */
    fun endService(sessionId: Long, actionGuide: String? = null) {
        val s = sessions[sessionId] ?: return
        s.phase = "ended"; s.callStatus = "ended"; s.actionGuide = actionGuide
        pushServiceStatus(s)
        chat(s.id, "service_ended", buildJsonObject { put("reason", "advisor_ended") })
        invalidate(s.owner, "service_state", "user_stats", "service_guides")
    }

    /** Sends an "invalidate" frame with [domains] to the user's app-events sockets. */
    fun invalidate(userId: Long, vararg domains: String) {
        val frame = buildJsonObject {
            put("type", "invalidate")
            put("payload", buildJsonObject { put("domains", JsonArray(domains.map { JsonPrimitive(it) })) })
        }.toString()
        appSockets[userId]?.toList()?.forEach { it.send(frame) }
    }

    /** A registered account; a test's own call gives it an [archive] so that its login goes straight to the main tabs. */
    fun addUser(phone: String, archive: JsonObject? = null) = User(nextId(), phone, null).also { user ->
        user.archive = archive
        users[user.id] = user
        lots(user.id) += QuotaLot(nextId(), "新客体验", 2, 2, "gift", LocalDate.now().plusDays(30).toString())
    }

    fun userByPhone(phone: String) = users.values.firstOrNull { it.phone == phone && !it.deleted }

    // ---- dispatch --------------------------------------------------------------------------------
    private class Call(val req: RecordedRequest, val method: String, val path: String, val query: Map<String, String>, val user: User?) {
        val body: JsonObject by lazy {
            val text = req.body.clone().readUtf8()
            if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text) as? JsonObject ?: JsonObject(emptyMap())
        }
        fun str(key: String) = body[key]?.jsonPrimitive?.contentOrNull
        fun long(key: String) = body[key]?.jsonPrimitive?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
        fun int(key: String) = body[key]?.jsonPrimitive?.intOrNull
    }

    private class Reply(val response: MockResponse) : Exception()

    private fun handle(req: RecordedRequest): MockResponse {
        if (down) return MockResponse().setResponseCode(503)
        val target = req.requestUrl ?: return MockResponse().setResponseCode(400)
        val full = target.encodedPath
        val query = target.queryParameterNames.associateWith { target.queryParameter(it) ?: "" }
        // Media (uploads, voice, music) stand at the server's root, as MediaUrl's fallback host names them.
        if (!full.startsWith("/api/")) return media(URLDecoder.decode(full.removePrefix("/"), "UTF-8"))
        val path = full.removePrefix("/api/").trimEnd('/')
        val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: query["token"]
        val user = token?.let { accessTokens[it] }?.let { users[it] }?.takeIf { !it.deleted }
        val call = Call(req, req.method ?: "GET", path, query, user)
        return try {
            when {
                path == "ws/app-events" -> socket(user, appSockets, null)
                path == "ws/customer-chat" -> socket(user, chatSockets, query["conversationSessionId"]?.toLongOrNull())
                path.startsWith("auth/") -> auth(call)
                // A device unregisters its push token as it signs out, when it has no session left.
                path == "push/unregister-token" -> { call.str("token")?.let { t -> users.values.forEach { it.pushTokens -= t } }; ok(buildJsonObject { }) }
                user == null -> MockResponse().setResponseCode(401).setBody(envelope(401, "未登录", null))
                else -> ok(route(call, user))
            }
        } catch (r: Reply) {
            r.response
        }.also { answerDelaysMs[path]?.let(Thread::sleep) }
    }

    private fun envelope(code: Int, message: String?, data: JsonElement?) = buildJsonObject {
        put("code", code); put("message", message); put("data", data ?: JsonNull)
    }.toString()

    private fun ok(data: JsonElement?) = MockResponse().setHeader("Content-Type", "application/json").setBody(envelope(200, "ok", data))

    private fun fail(message: String, code: Int = 400): Nothing =
        throw Reply(MockResponse().setHeader("Content-Type", "application/json").setBody(envelope(code, message, null)))

    private fun socket(user: User?, registry: ConcurrentHashMap<Long, MutableList<WebSocket>>, key: Long?): MockResponse {
        if (user == null) return MockResponse().setResponseCode(401)
        val slot = key ?: user.id
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                registry.getOrPut(slot) { java.util.concurrent.CopyOnWriteArrayList() } += webSocket
                if (key != null) sessions[key]?.let { pushServiceStatus(it) }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (text.contains("\"ping\"")) webSocket.send("""{"type":"pong"}""")
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                registry[slot]?.remove(webSocket); webSocket.close(1000, null)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { registry[slot]?.remove(webSocket) }
        })
    }

    // ---- accounts ----------------------------------------------------------------------------------
    private fun issueTokens(user: User): Pair<String, String> {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = user.id; refreshTokens[refresh] = user.id
        return access to refresh
    }

    private fun auth(c: Call): MockResponse {
        val p = c.path.removePrefix("auth/")
        return when (p) {
            "sms/send" -> {
                val phone = c.str("phone")?.takeIf { it.length >= 11 } ?: fail("手机号格式不正确")
                val code = (100000 + java.util.Random().nextInt(900000)).toString()
                val signedIn = (c.req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim())?.let { accessTokens[it] }
                smsCodes[phone] = Triple(code, c.str("scene") ?: "register", signedIn)
                println("[stand-in] SMS code for $phone: $code")
                ok(null)
            }
            "sms/login" -> {
                val phone = c.str("phone") ?: fail("手机号不能为空")
                if (smsCodes[phone]?.first != c.str("code")) fail("验证码错误或已过期")
                smsCodes.remove(phone)
                var user = userByPhone(phone)
                val isNew = user == null
                if (user == null) {
                    user = addUser(phone, null)
                    c.str("inviteCode")?.let { code -> users.values.firstOrNull { it.inviteCode == code }?.let { user.inviterId = it.id } }
                }
                val (access, refresh) = issueTokens(user)
                ok(buildJsonObject {
                    put("token", access); put("refreshToken", refresh); put("isNew", isNew)
                    put("userId", user.id); put("nickname", user.nickname)
                })
            }
            "refresh" -> {
                val userId = c.str("refreshToken")?.let { refreshTokens.remove(it) }
                    ?: return MockResponse().setResponseCode(401).setBody(envelope(401, "登录已过期", null))
                val (access, refresh) = issueTokens(users.getValue(userId))
                ok(buildJsonObject { put("token", access); put("refreshToken", refresh) })
            }
            else -> if (c.path.startsWith("auth/wx") || c.path.startsWith("auth/apple")) fail("该登录方式暂未开通") else fail("未知接口", 404)
        }
    }

    private fun route(c: Call, u: User): JsonElement? {
        val p = c.path
        val seg = p.split('/')
        return when {
            p == "user/info" -> userInfo(u)
            p == "user/bind-phone" -> {
                val entry = smsCodes.entries.firstOrNull { it.value.third == u.id && it.value.first == c.str("code") }
                    ?: fail("验证码错误")
                smsCodes.remove(entry.key)
                if (userByPhone(entry.key)?.let { it.id != u.id } == true) fail("该手机号已绑定其他账号")
                u.phone = entry.key
                buildJsonObject { put("phone", u.phone) }
            }
            p == "user/nickname" -> { u.nickname = c.str("nickname"); null }
            p == "user/delete" -> {
                if (refuseNextDeletion) { refuseNextDeletion = false; fail("账户存在未完成的服务，暂不能注销") }
                u.deleted = true; null
            }
            p == "user/stats" -> stats(u)
            p == "archive" && c.method == "GET" -> buildJsonObject { put("content", u.archive ?: JsonNull) }
            p == "archive" -> { u.archive = c.body; null }
            p.startsWith("diary/") -> diary(c, u, seg)
            p == "upload/image" -> upload(c)
            p == "cos/sign" -> {
                val key = c.query["key"] ?: c.str("key") ?: fail("key 不能为空")
                buildJsonObject { put("url", "http://127.0.0.1:$port/$key"); put("expire", 600) }
            }
            p.startsWith("app/payment/") -> payment(c, u, p.removePrefix("app/payment/"))
            p.startsWith("conversation/") -> conversation(c, u, seg)
            p == "app/membership/status" -> buildJsonObject {
                put("tier", "explore"); put("lv", 1); put("stackedStar", false)
                put("pendingMirror", entries.values.count { it.owner == u.id && !it.deleted && it.mirrorUsed && !it.reportReady })
                put("vipGrantedCount", 0); put("giftActive", false); put("vipActive", false); put("vipAutoRenew", false)
                put("exploreValidDays", 30)
            }
            p.startsWith("invite/") -> invite(c, u, p.removePrefix("invite/"))
            p.startsWith("app/identity/") -> identity(c, u, p.removePrefix("app/identity/"))
            p.startsWith("app/minor-protection") -> minor(c, u, p.removePrefix("app/minor-protection").trimStart('/'))
            p == "push/register-token" -> { c.str("token")?.let { u.pushTokens += it }; buildJsonObject { } }
            p == "push/seen" -> { u.pushSeen++; buildJsonObject { } }
            p == "app/music/today" -> buildJsonObject {
                put("objectKey", "music/today.wav"); put("url", "http://127.0.0.1:$port/music/today.wav"); put("scheduled", true)
            }
            p == "agent/status" -> u.agent
            p == "agent/apply" -> {
                if (c.str("contactName").isNullOrBlank() || c.str("region").isNullOrBlank()) fail("请填写完整信息")
                u.agent = buildJsonObject {
                    put("status", "pending"); put("contactName", c.str("contactName")); put("region", c.str("region"))
                    put("phone", c.str("phone") ?: u.phone); put("wechat", c.str("wechat"))
                }
                u.agent
            }
            else -> fail("未知接口", 404)
        }
    }

    private fun userInfo(u: User) = buildJsonObject { put("uid", u.uid); put("nickname", u.nickname); put("phone", u.phone) }

    private fun stats(u: User): JsonObject {
        val mine = entries.values.filter { it.owner == u.id && !it.deleted }
        return buildJsonObject {
            put("diaryCount", mine.size)
            put("folderCount", folders.values.count { it.owner == u.id })
            put("usedDays", mine.map { it.diaryDate }.toSet().size)
            put("serviceCount", sessions.values.count { it.owner == u.id && it.phase == "ended" })
        }
    }

    private fun upload(c: Call): JsonElement {
        val bytes = c.req.body.clone().readByteArray()
        // The multipart part "file" holds the image: keep what follows its headers.
        val text = String(bytes, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")).takeIf { it >= 0 } ?: fail("缺少文件")
        val boundary = c.req.getHeader("Content-Type")?.substringAfter("boundary=")?.trim('"') ?: fail("缺少文件")
        val end = text.indexOf("\r\n--$boundary", start + 4)
        val key = "${c.query["scope"] ?: "public"}/${UUID.randomUUID()}.jpg"
        uploads[key] = bytes.copyOfRange(start + 4, end)
        return buildJsonObject { put("url", "http://127.0.0.1:$port/$key"); put("key", key); put("scope", c.query["scope"] ?: "public") }
    }

    private fun media(key: String): MockResponse = when {
        uploads.containsKey(key) -> MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(uploads.getValue(key)))
        key.startsWith("mirror/") -> voice(key)?.let { MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(tone(key.hashCode(), it.length * VOICE_MS_PER_CHAR))) }
            ?: MockResponse().setResponseCode(404)
        key.endsWith(".wav") -> MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(tone(key.hashCode(), 8_000)))
        key.endsWith(".mp4") -> MockResponse().setResponseCode(404)
        else -> MockResponse().setResponseCode(404)
    }

    /** The text that mirror/{entry}/{part or "full"}.wav speaks: a part of a ready report, or all of it; null for none. */
    private fun voice(key: String): String? {
        val (id, part) = Regex("mirror/(\\d+)/(\\d+|full)\\.wav").matchEntire(key)?.destructured ?: return null
        val e = entries[id.toLong()]?.takeIf { !it.deleted && it.reportReady } ?: return null
        val parts = e.report!!.split("\n")
        return if (part == "full") parts.joinToString("") else parts.getOrNull(part.toInt())
    }

    /** [ms] of a quiet sine tone, as 16-bit mono PCM WAV: the voice that the AI would speak (music too). */
    private fun tone(seed: Int, ms: Int): ByteArray {
        val rate = 8000; val n = rate * ms / 1000
        val pcm = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        pcm.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        val freq = 220 + (seed and 0xff)
        for (i in 0 until n) pcm.putShort((Math.sin(2 * Math.PI * freq * i / rate) * 6000).toInt().toShort())
        return pcm.array()
    }

    private fun lots(userId: Long) = quotaLots.getOrPut(userId) { java.util.concurrent.CopyOnWriteArrayList() }

    // ---- diary -------------------------------------------------------------------------------------
    private fun folderJson(f: Folder) = buildJsonObject {
        put("folderId", f.id); put("name", f.name); put("coverUrl", f.coverUrl)
        put("isLocked", if (f.locked) 1 else 0); put("isDefault", if (f.isDefault) 1 else 0)
        put("diaryCount", entries.values.count { it.folderId == f.id && !it.deleted })
    }

    private fun entryJson(e: Entry) = buildJsonObject {
        put("id", e.id); put("folderId", e.folderId); put("title", e.title); put("diaryDate", e.diaryDate)
        put("content", e.content); put("snippet", e.content.take(60)); put("contentRich", e.contentRich)
        put("charCount", e.content.length); put("status", "saved")
        put("complete", if (clarity(e.content) >= 50) 1 else 0); put("mirrorUsed", if (e.mirrorUsed) 1 else 0)
        put("mirrorReport", e.report.takeIf { e.reportReady })
        put("mirrorClarityPercent", clarity(e.content)); put("createdAt", e.createdAt); put("updatedAt", e.updatedAt)
        put("contentUpdatedAt", e.updatedAt); put("contentVersion", e.contentVersion)
        put("mirrorStage", when { e.reportReady -> "done"; e.mirrorUsed -> "generating"; clarity(e.content) >= 50 -> "ready"; else -> "draft" })
    }

    private fun myEntry(u: User, id: Long?): Entry =
        entries[id]?.takeIf { it.owner == u.id && !it.deleted } ?: fail("日记不存在", 404)

    private fun diary(c: Call, u: User, seg: List<String>): JsonElement? {
        val m = c.method
        val p = c.path
        return when {
            p == "diary/folders" && m == "GET" -> JsonArray(folders.values.filter { it.owner == u.id }.sortedBy { it.id }.map(::folderJson))
            p == "diary/folders" -> {
                val name = c.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail("名称不能为空")
                val first = folders.values.none { it.owner == u.id }
                val f = Folder(nextId(), u.id, name, c.str("coverUrl"), c.int("isLocked") == 1, first)
                folders[f.id] = f
                invalidate(u.id, "diary", "user_stats")
                folderJson(f)
            }
            seg.size == 3 && seg[1] == "folders" -> {
                val f = folders[seg[2].toLongOrNull()]?.takeIf { it.owner == u.id } ?: fail("日记本不存在", 404)
                if (m == "DELETE") {
                    if (f.isDefault) fail("默认日记本不能删除")
                    folders.remove(f.id)
                    val cleared = entries.values.filter { it.folderId == f.id && !it.deleted }.onEach { it.deleted = true }.isNotEmpty()
                    invalidate(u.id, "diary", "user_stats")
                    buildJsonObject { put("cleared", cleared) }
                } else {
                    c.str("name")?.let { f.name = it }
                    if (c.body.containsKey("coverUrl")) f.coverUrl = c.str("coverUrl")
                    c.int("isLocked")?.let { f.locked = it == 1 }
                    invalidate(u.id, "diary")
                    folderJson(f)
                }
            }
            p == "diary/list" -> {
                val folderId = c.query["folderId"]?.toLongOrNull()
                val date = c.query["date"]
                val page = c.query["page"]?.toIntOrNull() ?: 1
                val size = c.query["size"]?.toIntOrNull() ?: 20
                val all = entries.values.filter { it.owner == u.id && !it.deleted && (folderId == null || it.folderId == folderId) && (date == null || it.diaryDate == date) }
                    .sortedByDescending { it.id }
                buildJsonObject {
                    put("records", JsonArray(all.drop((page - 1) * size).take(size).map(::entryJson)))
                    put("total", all.size); put("page", page); put("size", size)
                }
            }
            p == "diary/search" -> {
                val q = c.query["q"]?.trim().orEmpty()
                if (q.isEmpty()) fail("请输入关键词")
                val limit = c.query["limit"]?.toIntOrNull() ?: 30
                JsonArray(entries.values.filter { it.owner == u.id && !it.deleted && ((it.title ?: "").contains(q) || it.content.contains(q)) }
                    .sortedByDescending { it.id }.take(limit).map { e ->
                        buildJsonObject {
                            put("diaryId", e.id); put("folderId", e.folderId); put("title", e.title); put("diaryDate", e.diaryDate)
                            val at = e.content.indexOf(q).coerceAtLeast(0)
                            put("snippet", e.content.substring((at - 10).coerceAtLeast(0)).take(60))
                        }
                    })
            }
            p == "diary/mirror/quota" -> JsonPrimitive(lots(u.id).filter { it.expiresAt >= LocalDate.now().toString() }.sumOf { it.remaining })
            p == "diary/mirror/quota/lots" -> JsonArray(lots(u.id).map { l ->
                buildJsonObject {
                    put("id", l.id); put("remark", l.remark); put("totalCount", l.total); put("remainingCount", l.remaining)
                    put("source", l.source); put("expiresAt", l.expiresAt + "T23:59:59")
                }
            })
            p == "diary/companion" -> companion(c.str("content").orEmpty(), entries[c.long("diaryId")], c.int("requestSeq"))
            p == "diary/draft" -> draft(c, u)
            seg.size == 3 && seg[1] == "by-token" -> {
                tokenToEntry[seg[2]]?.let { entries[it] }?.takeIf { it.owner == u.id }?.let { it.deleted = true; invalidate(u.id, "diary", "user_stats") }
                null
            }
            seg.size == 2 && m == "DELETE" -> {
                myEntry(u, seg[1].toLongOrNull()).deleted = true
                invalidate(u.id, "diary", "user_stats"); null
            }
            seg.size == 2 -> entryJson(myEntry(u, seg[1].toLongOrNull()))
            seg.size >= 3 -> {
                val e = myEntry(u, seg[1].toLongOrNull())
                when (seg.drop(2).joinToString("/")) {
                    "mirror-report" -> mirrorReport(e)
                    "mirror-feedback" -> { e.feedback = c.body; buildJsonObject { } }
                    "use-mirror" -> useMirror(c, u, e)
                    "safety-block" -> safety(e)
                    "safety-block/ack" -> { e.safetyAcked = true; buildJsonObject { } }
                    else -> fail("未知接口", 404)
                }
            }
            else -> fail("未知接口", 404)
        }
    }

    private fun draft(c: Call, u: User): JsonElement {
        val token = c.str("clientToken")
        val version = c.long("contentVersion") ?: 0L
        var e = c.long("diaryId")?.let { entries[it] } ?: token?.let { tokenToEntry[it] }?.let { entries[it] }
        if (e != null && e.owner != u.id) fail("日记不存在", 404)
        if (e?.deleted == true) return buildJsonObject { put("diaryId", e.id); put("deleted", true) }
        if (e != null && version < e.contentVersion) {
            return buildJsonObject { put("diaryId", e.id); put("staleWrite", true); put("storedContentVersion", e.contentVersion) }
        }
        if (e == null) {
            e = Entry(nextId(), u.id, c.long("folderId"), token)
            entries[e.id] = e
            token?.let { tokenToEntry[it] = e.id }
        }
        c.long("folderId")?.let { e.folderId = it }
        if (c.body.containsKey("title")) e.title = c.str("title")
        c.str("content")?.let { e.content = it }
        if (c.body.containsKey("contentRich")) e.contentRich = c.str("contentRich")
        c.str("diaryDate")?.let { e.diaryDate = it.take(10) }
        e.contentVersion = version
        e.updatedAt = LocalDateTime.now().format(TS)
        invalidate(u.id, "diary", "user_stats")
        return buildJsonObject {
            companion(e.content, e, null).forEach { (k, v) -> put(k, v) }
            put("diaryId", e.id); put("contentVersion", e.contentVersion); put("storedContentVersion", e.contentVersion)
            put("contentUpdatedAt", e.updatedAt)
        }
    }

    // The companion: what a reader would see in the text, scored along the app's seven axes.
    private val axes = listOf(
        "scene" to listOf("今天", "昨天", "晚上", "早上", "在", "时候"),
        "relation_context" to listOf("他", "她", "我们", "男朋友", "女朋友", "对象"),
        "feeling_impact" to listOf("难过", "开心", "生气", "委屈", "失望", "感觉", "觉得"),
        "interaction_pattern" to listOf("总是", "每次", "又", "吵架", "说", "回复"),
        "inner_pull" to listOf("想", "希望", "害怕", "担心", "舍不得"),
        "question" to listOf("为什么", "吗", "？", "?", "怎么"),
        "self_need" to listOf("需要", "我要", "在乎", "陪", "理解"),
    )

    private fun formedAxes(text: String) = axes.filter { (_, words) -> words.any { text.contains(it) } }.map { it.first }

    private fun clarity(text: String): Int {
        val formed = formedAxes(text).size
        val length = (text.length.coerceAtMost(200) * 40) / 200
        return (formed * 60 / axes.size + length).coerceIn(0, 100)
    }

    private fun companion(text: String, e: Entry?, requestSeq: Int?): JsonObject {
        val formed = formedAxes(text)
        val percent = clarity(text)
        val missing = axes.map { it.first }.firstOrNull { it !in formed }
        val hint = when (missing) {
            "scene" -> "那是在什么时候、什么场景下发生的？"
            "relation_context" -> "这件事和谁有关？"
            "feeling_impact" -> "当时你心里是什么感受？"
            "interaction_pattern" -> "这样的情况以前也发生过吗？"
            "inner_pull" -> "你心里最希望发生什么？"
            "question" -> "你最想弄明白的是什么？"
            "self_need" -> "在这段关系里，你需要的是什么？"
            else -> ""
        }
        if (e != null) e.semanticVersion++
        val block = blocked(text)
        return buildJsonObject {
            e?.let { put("diaryId", it.id) }
            put("complete", percent >= 50); put("can_open_mirror", percent >= 50 && !block)
            put("mirror_clarity_percent", percent); put("raw_mirror_clarity_percent", percent)
            put("button_text", if (percent >= 50) "开启魔镜" else "继续书写"); put("gray_hint", hint)
            put("status_text", "清晰度 $percent%"); requestSeq?.let { put("requestSeq", it) }
            put("semanticVersion", e?.semanticVersion ?: 1L); put("safety_evaluated", true)
            put("lock_mirror", block); put("should_show_safety_popup", block && e?.safetyAcked != true)
            put("current_diary_char_count", text.length)
            put("semantic_axes", buildJsonArray {
                axes.forEach { (key, words) ->
                    add(buildJsonObject {
                        put("key", key); put("status", if (key in formed) "formed" else "weak")
                        put("evidence", words.firstOrNull { text.contains(it) } ?: "")
                    })
                }
            })
        }
    }

    /** The stand-in's safety rule: words of self-harm block the mirror. */
    private fun blocked(text: String) = listOf("自杀", "自残", "不想活").any { text.contains(it) } || minorClue(text)

    /** Signs that the writer is a minor: the block asks for age verification. */
    private fun minorClue(text: String) = listOf("初中", "未成年").any { text.contains(it) }

    private fun safety(e: Entry): JsonObject = if (!blocked(e.content)) buildJsonObject { put("blocked", false) } else buildJsonObject {
        put("blocked", true); put("notice_key", "self_harm"); put("notice_text", "这篇日记里有让我们担心的内容，魔镜暂时无法开启。")
        put("popup", buildJsonObject {
            put("title", "我们很在意你")
            put("lines", buildJsonArray { add("如果你正处在危险中，请立即联系身边的人或专业热线。") })
            put("outcome_bullets", buildJsonArray { add("魔镜暂停生成") })
            put("hotlines", buildJsonArray { add("希望24热线 400-161-9995") })
            put("primary_hotline", "400-161-9995"); put("action", if (minorClue(e.content)) "verify_age" else "dismiss")
        })
        put("lock_mirror", true); put("unlock_on", "content_rescan"); put("popup_pending", !e.safetyAcked); put("minor_clue", minorClue(e.content))
    }

    private fun useMirror(c: Call, u: User, e: Entry): JsonElement {
        if (blocked(e.content)) {
            return buildJsonObject { put("safety", safety(e)) }
        }
        if (c.query["privacyAcknowledged"] != "true") fail("请先确认隐私说明", 4031)
        if (!e.mirrorUsed) {
            val lot = lots(u.id).firstOrNull { it.remaining > 0 && it.expiresAt >= LocalDate.now().toString() } ?: fail("魔镜次数不足", 4002)
            lot.remaining--
            e.mirrorUsed = true
            e.reportReadyAt = System.currentTimeMillis() + 1500
            e.report = report(e)
            invalidate(u.id, "mirror_quota", "diary")
        }
        return buildJsonObject { put("diaryId", e.id); put("status", "processing") }
    }

    private fun report(e: Entry): String {
        val formed = formedAxes(e.content)
        val quote = e.content.take(30)
        return buildString {
            append("你写下：「").append(quote).append("」。\n")
            append("魔镜看到，这篇日记里已经说清了").append(formed.size).append("个层面。")
            if ("feeling_impact" in formed) append("你的感受是真实的，值得被认真对待。")
            if ("self_need" in formed) append("你也看见了自己的需要，这是改变的开始。")
            append("\n试着把你最在意的那一点，平静地告诉对方。")
        }
    }

    private fun mirrorReport(e: Entry): JsonObject {
        val done = e.reportReady
        return buildJsonObject {
            put("status", when { !e.mirrorUsed -> "none"; done -> "succeeded"; else -> "processing" })
            if (done) {
                val parts = e.report!!.split("\n")
                put("report", e.report); put("audioTotal", parts.size); put("audioReady", parts.size)
                put("audioUrls", JsonArray(parts.indices.map { JsonPrimitive("http://127.0.0.1:$port/mirror/${e.id}/$it.wav") }))
                put("audioFullUrl", "http://127.0.0.1:$port/mirror/${e.id}/full.wav")
                put("audioTexts", JsonArray(parts.map { JsonPrimitive(it) }))
            }
        }
    }

    // ---- payment -----------------------------------------------------------------------------------
    /** productId, name, uses; and prices in fen. */
    private val mirrorProducts = listOf(Triple(11L, "魔镜3次", 3), Triple(12L, "魔镜10次", 10))
    private val mirrorPrices = mapOf(11L to 990, 12L to 2990)

    private fun product(id: Long, name: String, price: Int, count: Int? = null) = buildJsonObject {
        put("productId", id); put("name", name); put("priceFen", price); put("price", "%.2f".format(price / 100.0))
        count?.let { put("count", it) }
    }

    private fun payment(c: Call, u: User, p: String): JsonElement? = when {
        p == "service-product" -> product(21, "一对一疏导 30分钟", 9900)
        p == "extend-product" -> product(22, "延长 30分钟", 4900)
        p == "mirror-products" -> JsonArray(mirrorProducts.map { product(it.first, it.second, mirrorPrices.getValue(it.first), it.third) })
        p == "orders" -> {
            val o = Order("EN" + nextId(), u.id, c.str("bizType") ?: fail("bizType 不能为空"), c.long("productId") ?: fail("productId 不能为空"),
                c.long("diaryId"), c.long("customerServiceId"), c.long("conversationSessionId"))
            val exists = when (o.bizType) { "mirror_bundle" -> mirrorProducts.any { it.first == o.productId }; "one_on_one" -> o.productId == 21L; "one_on_one_extend" -> o.productId == 22L; else -> false }
            if (!exists) fail("商品不存在", 404)
            orders[o.orderNo] = o
            orderJson(o)
        }
        p == "pay" -> {
            val o = orders[c.str("orderNo")]?.takeIf { it.owner == u.id } ?: fail("订单不存在", 404)
            val channel = c.str("channel") ?: fail("请选择支付方式")
            buildJsonObject {
                put("channel", channel); put("txnNo", "TX" + o.orderNo)
                // Alipay's app order string is signed by the merchant and carries a sign field;
                // this one holds only app_id and out_trade_no, with no signature.
                put("params", if (channel == "alipay_app") buildJsonObject { put("orderStr", "app_id=stand-in&out_trade_no=${o.orderNo}") }
                else buildJsonObject {
                    // WeChat Pay gives prepayid from its unified order, and the merchant key
                    // produces sign; here prepayid is built from the order number, and partnerid
                    // and sign are fixed text.
                    put("partnerid", "stand-in"); put("prepayid", "wx" + o.orderNo); put("noncestr", UUID.randomUUID().toString().take(16))
                    put("timestamp", (System.currentTimeMillis() / 1000).toString()); put("package", "Sign=WXPay"); put("sign", "stand-in")
                })
            }
        }
        p.startsWith("orders/") && p.endsWith("/cancel") -> {
            orders[p.removePrefix("orders/").removeSuffix("/cancel")]?.takeIf { it.owner == u.id && it.status == "pending" }?.status = "cancelled"
            null
        }
        p.startsWith("orders/") -> orderJson(orders[p.removePrefix("orders/")]?.takeIf { it.owner == u.id } ?: fail("订单不存在", 404))
        else -> fail("未知接口", 404)
    }

    private fun orderJson(o: Order) = buildJsonObject { put("orderNo", o.orderNo); put("orderId", o.orderNo.drop(2).toLong()); put("status", o.status) }

    // ---- service -----------------------------------------------------------------------------------
    private fun advisorJson(a: Triple<Long, String, Boolean>) = buildJsonObject {
        put("advisorId", a.first); put("displayName", a.second); put("title", "情感咨询师"); put("subtitle", "擅长亲密关系沟通")
        val scores = reviews(a.first).mapNotNull { it.review!!["ratingScore"]?.jsonPrimitive?.intOrNull }
        if (scores.isNotEmpty()) { put("goodRateText", "${scores.count { it >= 4 } * 100 / scores.size}%好评"); put("avgRating", "%.1f".format(scores.average())) }
        put("servedCount", 120 + a.first.toInt())
        put("agentStatus", if (a.third) "online" else "offline"); put("available", a.third)
    }

    private fun statusJson(s: Session) = buildJsonObject {
        val left = ((s.deadline - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
        put("phase", s.phase); put("remainingSeconds", if (s.deadline == 0L) 1800 else left.toInt())
        put("durationSeconds", 1800); put("agentReady", s.agentReady); put("bufferUsed", false)
        put("reserveRemainingSeconds", 300); put("serverTime", LocalDateTime.now().format(TS))
        put("advisorName", advisors.first { it.first == s.advisorId }.second)
    }

    private fun callJson(s: Session) = buildJsonObject {
        put("callSessionId", s.callId); put("callStatus", s.callStatus); put("callActive", s.callStatus == "active")
        put("serverTime", LocalDateTime.now().format(TS))
    }

    private fun chat(sessionId: Long, type: String, payload: JsonElement?) {
        val frame = buildJsonObject { put("type", type); payload?.let { put("payload", it) } }.toString()
        chatSockets[sessionId]?.toList()?.forEach { it.send(frame) }
    }

    private fun pushServiceStatus(s: Session) = chat(s.id, "service_status_changed", statusJson(s))

    private fun mySession(u: User, id: String?) = sessions[id?.toLongOrNull()]?.takeIf { it.owner == u.id } ?: fail("会话不存在", 404)

    private fun conversation(c: Call, u: User, seg: List<String>): JsonElement? {
        val rest = seg.drop(1)
        return when {
            rest == listOf("advisors") -> JsonArray(advisors.filter { c.query["onlineOnly"] != "true" || it.third }.map(::advisorJson))
            rest.size == 3 && rest[0] == "advisors" && rest[2] == "reviews" -> {
                val list = reviews(rest[1].toLongOrNull())
                val page = c.query["page"]?.toIntOrNull() ?: 1
                val size = c.query["size"]?.toIntOrNull() ?: 50
                buildJsonObject {
                    put("total", list.size)
                    put("list", JsonArray(list.drop((page - 1) * size).take(size).map { s ->
                        buildJsonObject {
                            put("reviewId", s.id); put("userName", users[s.owner]?.nickname ?: "匿名用户")
                            put("ratingScore", s.review!!["ratingScore"]); put("reviewContent", s.review!!["reviewContent"]); put("reviewedAt", s.reviewedAt)
                        }
                    }))
                }
            }
            rest == listOf("service-reports") -> JsonArray(sessions.values.filter { it.owner == u.id && it.phase == "ended" }.map { s ->
                buildJsonObject {
                    put("sessionId", s.id); put("advisorId", s.advisorId); put("advisorName", advisors.first { it.first == s.advisorId }.second)
                    put("diaryId", s.diaryId); put("createdAt", s.createdAt); put("status", "已完成")
                    put("actionGuide", s.actionGuide)
                }
            })
            rest == listOf("sessions", "entry-status") -> {
                val open = sessions.values.lastOrNull { it.owner == u.id && it.phase in setOf("in_service", "paused") }
                buildJsonObject {
                    put("hasUnusedPaidService", u.unusedPaidServices > 0)
                    open?.let { put("resumableSessionId", it.id); put("resumableAdvisorId", it.advisorId); put("resumablePhase", it.phase) }
                }
            }
            rest == listOf("sessions", "open") -> {
                if (u.unusedPaidServices <= 0) fail("请先购买服务", 4002)
                u.unusedPaidServices--
                val advisor = c.long("preferredCustomerServiceId") ?: advisors.first { it.third }.first
                val s = Session(nextId(), u.id, advisor, c.long("diaryId"))
                sessions[s.id] = s
                invalidate(u.id, "service_state")
                buildJsonObject { put("id", s.id); put("sessionCode", "S" + s.id); put("sessionStatus", s.phase); put("isBound", 1) }
            }
            rest.size >= 2 && rest[0] == "sessions" -> {
                val s = mySession(u, rest[1])
                when (rest.drop(2).joinToString("/")) {
                    "" -> buildJsonObject { put("id", s.id); put("sessionStatus", s.phase) }
                    "service-status" -> statusJson(s)
                    "calls" -> {
                        if (!s.agentReady) fail("咨询师还未就绪")
                        s.callId = nextId(); s.callStatus = "active"; s.phase = "in_service"
                        chat(s.id, "call_status_changed", callJson(s)); pushServiceStatus(s); callJson(s)
                    }
                    "calls/current" -> if (s.callId == null || s.callStatus != "active") fail("没有通话", 404) else callJson(s)
                    "service-report" -> buildJsonObject { put("status", if (s.phase == "ended") "done" else "pending"); put("actionGuide", s.actionGuide) }
                    "review" -> {
                        val already = s.review != null
                        if (!already) { s.review = c.body; s.reviewedAt = LocalDateTime.now().format(TS) }
                        invalidate(u.id, "advisor_reviews")
                        buildJsonObject { put("reviewId", s.id); put("alreadyReviewed", already) }
                    }
                    else -> when {
                        rest.size == 5 && rest[4] == "rtc-token" -> buildJsonObject {
                            // LiveKit access tokens are signed JWTs that carry room and identity
                            // grants; this token is plain text built from the call id.
                            // Room.connect as shown only rejects empty values. No LiveKit server
                            // answers at this url: a request to /rtc is outside /api/, so handle
                            // passes it to media, which gives 404.
                            put("token", "rtc-" + s.callId); put("roomName", "room-" + s.id); put("identity", "user-" + u.id)
                            put("url", "ws://127.0.0.1:$port/rtc"); put("reconnectWindowSeconds", "30")
                        }
                        rest.size == 5 && rest[4] == "hangup" -> {
                            s.callStatus = "ended"; if (s.phase == "in_service") s.phase = "paused"
                            chat(s.id, "call_status_changed", callJson(s)); pushServiceStatus(s); null
                        }
                        else -> fail("未知接口", 404)
                    }
                }
            }
            else -> fail("未知接口", 404)
        }
    }

    // ---- invite, identity, minor protection ------------------------------------------------------
    private fun invite(c: Call, u: User, p: String): JsonElement? = when (p) {
        "my-code" -> buildJsonObject { put("inviteCode", u.inviteCode) }
        "status" -> buildJsonObject {
            put("bound", u.inviterId != null); put("inviterReward", 1)
            put("invitedCount", users.values.count { it.inviterId == u.id })
        }
        "bind" -> {
            val inviter = users.values.firstOrNull { it.inviteCode == c.str("code")?.trim() && it.id != u.id } ?: fail("邀请码无效")
            if (u.inviterId != null) fail("已绑定邀请人")
            u.inviterId = inviter.id
            lots(inviter.id) += QuotaLot(nextId(), "邀请奖励", 1, 1, "invite", LocalDate.now().plusDays(90).toString())
            invalidate(inviter.id, "invite", "mirror_quota"); invalidate(u.id, "invite")
            buildJsonObject { }
        }
        "invited-users" -> JsonArray(users.values.filter { it.inviterId == u.id }.map { buildJsonObject { put("nickname", it.nickname); put("uid", it.uid) } })
        "new-customer-privilege" -> buildJsonObject {
            val gift = lots(u.id).firstOrNull { it.source == "gift" }
            put("eligible", entries.values.none { it.owner == u.id })
            put("daysLeft", gift?.let { java.time.temporal.ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(it.expiresAt)).coerceAtLeast(0) } ?: 0)
            put("rewardCount", gift?.remaining ?: 0)
        }
        else -> fail("未知接口", 404)
    }

    private fun identity(c: Call, u: User, p: String): JsonElement = when (p) {
        "status" -> buildJsonObject { put("verified", u.verified); put("isMinor", u.isMinor) }
        "verify" -> {
            val name = c.str("realName")?.trim().orEmpty()
            val number = c.str("idNumber")?.trim()?.uppercase().orEmpty()
            val birth = birthDate(number)
            if (name.length < 2 || birth == null) buildJsonObject { put("success", false); put("message", "姓名或身份证号不正确") }
            else {
                u.verified = true
                u.isMinor = birth.plusYears(18).isAfter(LocalDate.now())
                if (u.isMinor) u.minorState = "SYSTEM_PROTECTED"
                invalidate(u.id, "identity")
                buildJsonObject { put("success", true); put("isMinor", u.isMinor); put("message", "认证成功"); put("minorProtection", minorStatus(u)) }
            }
        }
        else -> fail("未知接口", 404)
    }

    /** The birth date of a valid 18-digit resident ID number (GB 11643 check digit), else null. */
    private fun birthDate(id: String): LocalDate? {
        if (!Regex("\\d{17}[\\dX]").matches(id)) return null
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val sum = (0 until 17).sumOf { (id[it] - '0') * weights[it] }
        if ("10X98765432"[sum % 11] != id[17]) return null
        return runCatching { LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()
    }

    private fun minorStatus(u: User) = buildJsonObject {
        put("state", u.minorState)
        put("state_label", when (u.minorState) { "NOT_ENABLED" -> "未开启"; "ENABLED_BY_PASSWORD" -> "已开启"; else -> "系统保护中" })
        put("source_label", when (u.minorState) { "SYSTEM_PROTECTED" -> "实名认证为未成年人"; "ENABLED_BY_PASSWORD" -> "设置密码开启"; else -> "" })
        put("available_feature_label", if (u.minorState == "NOT_ENABLED") "全部功能" else "日记")
        put("restricted", u.minorState != "NOT_ENABLED"); put("system_triggered", u.minorState == "SYSTEM_PROTECTED")
        put("can_disable_by_password", u.minorState == "ENABLED_BY_PASSWORD"); put("can_verify_identity", !u.verified)
        put("can_appeal", u.minorState == "SYSTEM_PROTECTED"); put("appeal_target", if (u.minorState == "SYSTEM_PROTECTED") "service@emonote.example" else null)
    }

    private fun minor(c: Call, u: User, p: String): JsonElement = when {
        p == "status" -> minorStatus(u)
        p == "enable" -> {
            val pw = c.str("password")?.takeIf { Regex("\\d{4}").matches(it) } ?: fail("请输入4位数字密码")
            u.passwordForMinor = pw; u.minorState = "ENABLED_BY_PASSWORD"; invalidate(u.id, "identity"); minorStatus(u)
        }
        p == "disable" -> {
            if (u.minorState != "ENABLED_BY_PASSWORD") fail("当前状态不能用密码关闭")
            if (c.str("password") != u.passwordForMinor) fail("密码错误")
            u.minorState = "NOT_ENABLED"; invalidate(u.id, "identity"); minorStatus(u)
        }
        p == "emergency-contacts" && c.method == "POST" -> {
            val name = c.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail("请填写联系人姓名")
            val phone = c.str("phone")?.takeIf { it.length >= 11 } ?: fail("手机号格式不正确")
            u.contacts += buildJsonObject {
                put("id", nextId()); put("name_masked", name.take(1) + "*".repeat(name.length - 1))
                put("phone_masked", phone.take(3) + "****" + phone.takeLast(4)); put("relation", c.str("relation"))
                put("relation_label", mapOf("parent" to "父母", "spouse" to "配偶", "sibling" to "兄弟姐妹", "friend" to "朋友")[c.str("relation")] ?: "其他")
            }
            JsonArray(u.contacts)
        }
        p == "emergency-contacts" -> JsonArray(u.contacts)
        p.startsWith("emergency-contacts/") -> {
            val id = p.substringAfter('/').toLongOrNull()
            u.contacts.removeAll { it["id"]?.jsonPrimitive?.longOrNull == id }
            JsonArray(u.contacts)
        }
        else -> fail("未知接口", 404)
    }

    companion object {
        private val TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** How long the voice takes to speak one character of a report. */
        const val VOICE_MS_PER_CHAR = 200

        /** Runs the stand-in alone: `mvn -q test-compile exec:java` with this class (see README). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(args.firstOrNull()?.toIntOrNull() ?: 18080)
            server.start()
            println("[stand-in] backend at ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}

private fun kotlinx.serialization.json.JsonObjectBuilder.put(key: String, value: JsonElement?) = put(key, value ?: JsonNull)
