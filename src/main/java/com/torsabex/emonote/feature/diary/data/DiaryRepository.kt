/*
 * Wraps the diary HTTP API and keeps local stores consistent with it: folders, entries, mirror
 * reports and drafts go through `apiCall`/`apiCallUnit`, and selected results are written to
 * `DiaryCacheStore`. Local draft bodies and their sync state live in `DiaryBodyStore`. Deletions
 * are first recorded as pending in the cache and cleared only after the server confirms them. Any
 * that failed are retried by `replayPendingDeletes`. `useMirror` reads the raw response itself so
 * it can map HTTP status, envelope code and safety payload to a sealed result.
 */
package com.torsabex.emonote.feature.diary.data

import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.DataEventBus
import com.torsabex.emonote.core.events.DataEventOrigin
import com.torsabex.emonote.core.network.ApiEnvelope
import com.torsabex.emonote.core.network.ApiError
import com.torsabex.emonote.core.network.apiCall
import com.torsabex.emonote.core.network.apiCallUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Singleton
class DiaryRepository @Inject constructor(
    private val api: DiaryApi, val cache: DiaryCacheStore, val bodyStore: DiaryBodyStore,
    private val bodySyncer: DiaryBodySyncer, private val json: Json,
) {
    /**
     * Reads only the cache, with no network call; null means nothing has been stored.
     */
    fun cachedFolders(): List<DiaryFolderDTO>? = cache.loadFolders()

    /**
     * The cache is written only after `apiCall` returns, so a thrown error leaves the previous
     * cached folders in place.
     */
    suspend fun folders(): List<DiaryFolderDTO> =
        apiCall { api.folders() }.also { cache.saveFolders(it) }

    suspend fun createFolder(name: String, coverUrl: String? = null, isLocked: Int = 0): DiaryFolderDTO =
        apiCall { api.createFolder(FolderBody(name, coverUrl, isLocked)) }

    suspend fun updateFolder(folderId: Long, name: String? = null, coverUrl: String? = null, isLocked: Int? = null, sortOrder: Int? = null) {
        apiCallUnit { api.updateFolder(folderId, FolderBody(name, coverUrl, isLocked, sortOrder)) }
    }

    /**
     * A missing body (`ApiError.Empty`) or a `cleared` value of null or false yields false; other
     * `ApiError`s propagate to the caller.
     */
    suspend fun deleteFolder(folderId: Long): Boolean = try {
        apiCall { api.deleteFolder(folderId) }.cleared == true
    } catch (_: ApiError.Empty) {
        false
    }

    fun cachedDiaries(folderId: Long?): List<DiaryDTO>? = cache.loadDiaries(folderId)

    suspend fun list(folderId: Long? = null, date: String? = null, page: Int = 1, size: Int = 20): PageDTO<DiaryDTO> =
        apiCall { api.list(folderId, date, page, size) }

    suspend fun getDiary(diaryId: Long): DiaryDTO =
        apiCall { api.getDiary(diaryId) }.also { cache.saveDiaryDetail(it) }

    suspend fun search(q: String, limit: Int = 30): List<DiarySearchHit> = apiCall { api.search(q, limit) }

    // 先记 pending 删除；服务端删除成功才清除 pending，失败的留给 replayPendingDeletes 重放。
    suspend fun deleteDiary(diaryId: Long, folderId: Long?) {
        // Recording the pending delete before the network call means a failed or interrupted
        // request can still be retried later.
        cache.addPendingDelete(diaryId)
        // The local body is dropped whatever the server outcome.
        bodyStore.remove(diaryId, null)
        if (runCatching { apiCallUnit { api.deleteDiary(diaryId) } }.isSuccess) cache.removePendingDelete(diaryId)
        // The cached entry is removed even when the server call failed, so the entry disappears
        // locally while its delete stays pending.
        cache.removeDiary(diaryId, folderId)
    }

    /**
     * Same pending-then-confirm scheme as `deleteDiary`, keyed by client token instead of server
     * id; no cached entry is removed here.
     */
    suspend fun deleteDiaryByToken(clientToken: String) {
        cache.addPendingDeleteToken(clientToken); bodyStore.remove(null, clientToken)
        if (runCatching { apiCallUnit { api.deleteDiaryByToken(clientToken) } }.isSuccess) cache.removePendingDeleteToken(clientToken)
    }

    /**
     * Both lists are read once up front. Each item that fails stays pending for the next replay,
     * because errors are swallowed by `runCatching`.
     */
    suspend fun replayPendingDeletes() {
        val ids = cache.loadPendingDeletes(); val toks = cache.loadPendingDeleteTokens()
        if (ids.isEmpty() && toks.isEmpty()) return
        for (id in ids) if (runCatching { apiCallUnit { api.deleteDiary(id) } }.isSuccess) cache.removePendingDelete(id)
        for (tok in toks) if (runCatching { apiCallUnit { api.deleteDiaryByToken(tok) } }.isSuccess) cache.removePendingDeleteToken(tok)
    }

    suspend fun mirrorQuota(): Int = apiCall { api.mirrorQuota() }
    suspend fun mirrorQuotaLots(): List<MirrorQuotaLot> = apiCall { api.mirrorQuotaLots() }
    /**
     * Yields null when there is no data, when decoding fails, or when the decoded block has
     * `blocked` false.
     */
    suspend fun diarySafetyBlock(diaryId: Long): MirrorSafetyBlock? = apiCall { api.safetyBlock(diaryId) }
        ?.let { runCatching { json.decodeFromJsonElement(MirrorSafetyBlock.serializer(), it) }.getOrNull() }?.takeIf { it.blocked }
    /**
     * Failures are swallowed, so a failed acknowledgement is not reported to the caller.
     */
    suspend fun ackSafetyBlockPopup(diaryId: Long) { runCatching { apiCallUnit { api.ackSafetyBlock(diaryId) } } }

    /**
     * `Unknown` means the outcome could not be determined (network failure, 5xx or 408);
     * `Rejected` means a definite refusal.
     */
    sealed interface UseMirrorResult { data object Accepted : UseMirrorResult; data class Blocked(val block: MirrorSafetyBlock) : UseMirrorResult; data object Rejected : UseMirrorResult; data object Unknown : UseMirrorResult }
    suspend fun useMirror(diaryId: Long, privacyAcknowledged: Boolean = false): UseMirrorResult {
        try {
            // A false `privacyAcknowledged` is sent as null rather than false.
            val response = api.useMirror(diaryId, privacyAcknowledged.takeIf { it })
            // Falls back to decoding the error body as an envelope so safety data is still read on
            // non-2xx responses. If neither body is usable, HTTP 503 gives `Unknown` and 403 gives
            // `Rejected`.
            val env = response.body() ?: response.errorBody()?.string()?.let { body ->
                runCatching { json.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer().nullable), body) }
                    .onFailure { android.util.Log.e("MirrorRepo", "useMirror($diaryId) HTTP ${response.code()} 安全响应解码失败", it) }.getOrNull()
            } ?: return when { response.code() >= 500 || response.code() == 408 -> UseMirrorResult.Unknown; else -> UseMirrorResult.Rejected }
            // 安全拦截信息可能在 data.safety 里，也可能就是 data 本身
            val block = sequenceOf(env.data?.get("safety"), env.data).filterNotNull()
                .firstNotNullOfOrNull { element -> runCatching { json.decodeFromJsonElement(MirrorSafetyBlock.serializer(), element) }.getOrNull() }
            android.util.Log.i("MirrorRepo", "useMirror($diaryId) http=${response.code()} code=${env.code} message=${env.message.orEmpty()} blocked=${block?.blocked == true} key=${block?.noticeKey.orEmpty()} action=${block?.popup?.action.orEmpty()}")
            // A block takes precedence over success, so envelope code 200 with
            // `data.safety.blocked` true gives `Blocked`. Acceptance depends on the envelope code,
            // not the HTTP status.
            return when {
                block?.blocked == true -> UseMirrorResult.Blocked(block)
                env.code == 200 -> UseMirrorResult.Accepted
                else -> UseMirrorResult.Rejected
            }
        } catch (t: ApiError.Transport) {
            android.util.Log.w("MirrorRepo", "useMirror($diaryId) 网络结果未知", t); return UseMirrorResult.Unknown
        } catch (t: ApiError.Http) {
            // Same status rule as the no-envelope case: 500 or 408 gives `Unknown`, 404 gives
            // `Rejected`.
            return when { t.status >= 500 || t.status == 408 -> UseMirrorResult.Unknown; else -> UseMirrorResult.Rejected }
        } catch (t: ApiError.Unauthorized) {
            return UseMirrorResult.Rejected
        } catch (t: ApiError.Business) {
            return UseMirrorResult.Rejected
        } catch (t: Exception) {
            // Any other exception is treated as an undetermined outcome rather than a refusal.
            android.util.Log.e("MirrorRepo", "useMirror($diaryId) 未知异常", t); return UseMirrorResult.Unknown
        }
    }
    suspend fun mirrorReport(diaryId: Long): MirrorReportDTO = apiCall { api.mirrorReport(diaryId) }

    /**
     * Turns any failure into false instead of throwing.
     */
    suspend fun mirrorFeedback(diaryId: Long, reaction: String, feelingText: String? = null): Boolean =
        runCatching { apiCallUnit { api.mirrorFeedback(diaryId, MirrorFeedbackRequest(reaction, feelingText)) } }.isSuccess
    fun cachedMirrorReport(diaryId: Long): String? = cache.loadMirrorReport(diaryId)

    fun saveMirrorReport(report: String, diaryId: Long) {
        cache.saveMirrorReport(report, diaryId)
        // Clarity falls back to 0 when no companion data is cached for this diary.
        val clarity = cache.loadCompanion(diaryId)?.mirrorClarityPercent ?: 0
        DataEventBus.post(
            DataDomain.DIARY, origin = DataEventOrigin.LOCAL,
            payload = mapOf("diaryId" to diaryId, "clarity" to clarity, "canOpen" to true, "stage" to "done", "report" to report),
        )
    }

    /**
     * Pending mirror ids are only stored here; nothing in this class replays them.
     */
    fun addPendingMirror(diaryId: Long) = cache.addPendingMirror(diaryId)
    fun removePendingMirror(diaryId: Long) = cache.removePendingMirror(diaryId)
    fun pendingMirrors(): List<Long> = cache.loadPendingMirrors()

    suspend fun companion(
        content: String, diaryId: Long? = null, folderId: Long? = null, title: String? = null,
        diaryDate: String? = null, contentRich: String? = null, requestSeq: Int? = null,
        clientToken: String? = null, semanticOnly: Boolean? = null,
    ): CompanionResult = apiCall { api.companion(CompanionBody(diaryId, folderId, title, diaryDate, content, contentRich, requestSeq, clientToken, semanticOnly)) }

    suspend fun replayPendingDrafts() { bodySyncer.syncPending() }

    suspend fun draft(
        content: String, diaryId: Long? = null, folderId: Long? = null, title: String? = null,
        diaryDate: String? = null, contentRich: String? = null, contentVersion: Long,
        clientToken: String? = null, contentHash: String? = null,
    ): CompanionResult {
        val r = apiCall { api.draft(DiaryDraftBody(diaryId, folderId, clientToken, title, diaryDate, content, contentRich, contentVersion, contentHash)) }
        // The server reports the entry as deleted, so the local body is dropped using the caller's
        // id or the server's id, and nothing is marked synced.
        if (r.deleted == true) { bodyStore.remove(diaryId ?: r.diaryId, clientToken); return r }
        // A stale write returns without marking the body synced, so the local version stays
        // pending.
        if (r.staleWrite == true) return r
        // Ids of 0 or below are treated as absent.
        val serverId = r.diaryId?.takeIf { it > 0 }
        // A server id is bound to the client token only for drafts that had no id yet.
        if (diaryId == null && serverId != null && clientToken != null) bodyStore.bindRealId(clientToken, serverId)
        // Records the `contentVersion` that was sent as synced, keyed by the caller's id or else
        // the new server id.
        bodyStore.markSynced(diaryId ?: serverId, clientToken, contentVersion)
        return r
    }
}
