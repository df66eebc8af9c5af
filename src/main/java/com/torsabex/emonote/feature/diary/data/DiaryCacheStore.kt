/*
 * Keeps a per-user local copy of diary data as JSON strings in LocalCache: diary lists per folder,
 * diary details, companion results, drafts, mirror reports and the bookkeeping around them, quota
 * values, folders, profile, invite and membership values. Every reader decodes with
 * cache.jsonInstance inside runCatching, so a missing or undecodable entry comes back as null or
 * as an empty collection instead of throwing. Read-modify-write methods hold listLock, and the
 * ones that call each other nest that lock. Quota total and snapshot writes go through quotaWrites
 * with a ticket taken from quotaTicket. Diary rows are merged by mergePreservingNewerText, which
 * compares versions and timestamps to decide whether the cached text survives.
 */
package com.torsabex.emonote.feature.diary.data

import com.torsabex.emonote.core.storage.LocalCache
import com.torsabex.emonote.feature.invite.data.InviteStatus
import com.torsabex.emonote.feature.profile.data.ArchiveContent
import com.torsabex.emonote.feature.profile.data.MembershipStatus
import com.torsabex.emonote.feature.profile.data.UserStats
import com.torsabex.emonote.feature.service.data.ServiceReportItem
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Being a singleton means there is one listLock and one quotaWrites for all injected users, so the
 * in-process locking covers every caller.
 */
@Singleton
class DiaryCacheStore @Inject constructor(private val cache: LocalCache) {

    /**
     * Only methods wrapped in synchronized(listLock) are serialized by this lock. The plain save
     * methods, for example saveFolders, savePendingDraft and saveDeletedIds, write without it.
     */
    private val listLock = Any()
    /**
     * The value that write returns is passed straight back by saveQuotaTotal and saveQuotaSnapshot
     * as their Boolean result.
     */
    private val quotaWrites = QuotaWriteSequencer()

    /**
     * These are fixed keys. Entries stored per diary or per folder build their keys in helpers
     * such as diaryKey, mirrorKey and diaryDetailKey.
     */
    private companion object {
        const val K_FOLDERS = "folders"
        const val K_ARCHIVE = "archive"
        const val K_STATS = "stats"
        const val K_SERVICE_REPORTS = "serviceReports"
        const val K_QUOTA_LOTS = "mirror.quota.lots"
        const val K_QUOTA_TOTAL = "mirror.quota.total"
        const val K_SHOWN_QUOTA_LOT_IDS = "mirror.quota.shownLotIds"
        const val K_INVITE_CODE = "invite.code"
        const val K_INVITE_STATUS = "invite.status"
        const val K_MEMBERSHIP = "membership"
        const val K_PENDING_MIRRORS = "pendingMirrors"
        const val K_UNSEEN_REPORTS = "unseenMirrorReports"
        const val K_PENDING_DELETES = "pendingDeletes"
        const val K_PENDING_DELETE_TOKENS = "pendingDeleteTokens"

        const val K_QUOTA_DIRTY = "mirror.quota.dirty"
        const val K_CACHE_VERSION = "diary.cache.version"
        // Changing this number makes the next verifyVersion call wipe every current-user entry.
        const val CACHE_VERSION = 2

        const val K_MIRROR_FOLDER_MAP = "mirrorFolderMap"
        const val K_MIRROR_FEEDBACK_DONE = "mirrorFeedbackDone"
    }

    /**
     * A missing stored version, or one that does not decode as an Int, counts as a mismatch and
     * triggers the wipe. The version is written after the wipe, so the next call sees a match and
     * leaves the data alone.
     */
    fun verifyVersion() {
        val stored = cache.rawString(K_CACHE_VERSION)?.let {
            runCatching { cache.jsonInstance.decodeFromString<Int>(it) }.getOrNull()
        }
        if (stored != CACHE_VERSION) {
            cache.removeAllForCurrentUser()
            cache.putRaw(K_CACHE_VERSION, cache.jsonInstance.encodeToString(CACHE_VERSION))
        }
    }

    /**
     * Scans every diaryList.* key and drops rows whose id is zero or negative. Stored ids [5, -1,
     * 0] are written back as [5]. A key is rewritten only when something was dropped, and lists
     * that fail to decode are skipped untouched.
     */
    fun purgeOrphanPlaceholders() {
        val prefix = "diaryList."
        for (key in cache.keysForCurrentUser().filter { it.startsWith(prefix) }) {
            val list = cache.rawString(key)?.let {
                runCatching { cache.jsonInstance.decodeFromString<List<DiaryDTO>>(it) }.getOrNull()
            } ?: continue
            val cleaned = list.filter { it.id > 0 }
            if (cleaned.size != list.size) {
                cache.putRaw(key, cache.jsonInstance.encodeToString(cleaned))
            }
        }
    }

    /**
     * A null folder maps to "diaryList.all" and folder 7 maps to "diaryList.7". The all-list and
     * each folder list are therefore separate copies that must be updated one by one.
     */
    private fun diaryKey(folderId: Long?) = "diaryList.${folderId ?: "all"}"

    /**
     * Returns null both when the key is absent and when its JSON fails to decode, so callers
     * cannot tell the two cases apart.
     */
    fun loadDiaries(folderId: Long?): List<DiaryDTO>? =
        cache.rawString(diaryKey(folderId))?.let {
            runCatching { cache.jsonInstance.decodeFromString<List<DiaryDTO>?>(it) }.getOrNull()
        }

    fun saveDiaries(diaries: List<DiaryDTO>, folderId: Long?) = synchronized(listLock) {
        cache.putRaw(diaryKey(folderId), cache.jsonInstance.encodeToString(diaries))
    }

    /**
     * A row with a known id is merged with the cached row, so newer cached text can survive. An
     * unknown id is inserted at the front. Calling saveDiaries inside the lock is fine because JVM
     * monitors are reentrant.
     */
    fun upsertDiary(dto: DiaryDTO, folderId: Long?) = synchronized(listLock) {
        val current = loadDiaries(folderId).orEmpty().toMutableList()
        val idx = current.indexOfFirst { it.id == dto.id }
        if (idx >= 0) current[idx] = mergePreservingNewerText(dto, current[idx])
        else current.add(0, dto)
        saveDiaries(current, folderId)
    }

    /**
     * If no list is stored yet, this writes an empty list, turning an absent key into "[]".
     */
    fun removeDiary(diaryId: Long, folderId: Long?) = synchronized(listLock) {
        val current = loadDiaries(folderId).orEmpty().filter { it.id != diaryId }
        saveDiaries(current, folderId)
    }

    private fun deletedIdsKey(folderId: Long) = "deletedIds.$folderId"
    /**
     * An undecodable stored set reads as empty, the same as having nothing stored.
     */
    fun loadDeletedIds(folderId: Long): Set<Long> =
        cache.rawString(deletedIdsKey(folderId))?.let {
            runCatching { cache.jsonInstance.decodeFromString<Set<Long>>(it) }.getOrNull()
        } ?: emptySet()
    fun saveDeletedIds(ids: Set<Long>, folderId: Long) =
        cache.putRaw(deletedIdsKey(folderId), cache.jsonInstance.encodeToString(ids))

    private fun companionKey(diaryId: Long) = "companion.$diaryId"
    fun loadCompanion(diaryId: Long): CompanionResult? =
        cache.rawString(companionKey(diaryId))?.let {
            runCatching { cache.jsonInstance.decodeFromString<CompanionResult?>(it) }.getOrNull()
        }
    /**
     * Writes only when the incoming semanticVersion is at least the stored one, with null counted
     * as 0. If 3 is stored, an incoming 2 or an incoming null is dropped. If nothing is stored,
     * any result is written because 0 >= 0.
     */
    fun saveCompanion(r: CompanionResult, diaryId: Long) = synchronized(listLock) {
        val newVersion = r.semanticVersion ?: 0L
        val existing = loadCompanion(diaryId)?.semanticVersion ?: 0L
        if (newVersion >= existing) {
            cache.putRaw(companionKey(diaryId), cache.jsonInstance.encodeToString(r))
        }
    }
    fun clearCompanion(diaryId: Long) = cache.remove(companionKey(diaryId))

    /**
     * diaryId wins over the token: id 12 gives "pendingDraft.id_12". Without an id the token is
     * used, and if both are null the key is "pendingDraft.tok_". Removal must pass the same id and
     * token combination that was used when saving.
     */
    private fun pendingDraftKey(diaryId: Long?, clientToken: String?): String {
        val suffix = diaryId?.let { "id_$it" } ?: "tok_${clientToken ?: ""}"
        return "pendingDraft.$suffix"
    }
    fun savePendingDraft(draft: PendingDiaryDraft) = cache.putRaw(
        pendingDraftKey(draft.diaryId, draft.clientToken),
        cache.jsonInstance.encodeToString(draft)
    )
    fun removePendingDraft(diaryId: Long?, clientToken: String?) =
        cache.remove(pendingDraftKey(diaryId, clientToken))
    /**
     * Undecodable drafts are skipped silently. The result order follows keysForCurrentUser.
     */
    fun loadPendingDrafts(): List<PendingDiaryDraft> =
        cache.keysForCurrentUser().filter { it.startsWith("pendingDraft.") }
            .mapNotNull { cache.rawString(it) }
            .mapNotNull { runCatching { cache.jsonInstance.decodeFromString<PendingDiaryDraft>(it) }.getOrNull() }

    private fun mirrorKey(diaryId: Long) = "mirrorReport.$diaryId"
    fun loadMirrorReport(diaryId: Long): String? =
        cache.rawString(mirrorKey(diaryId))?.let {
            runCatching { cache.jsonInstance.decodeFromString<String?>(it) }.getOrNull()
        }
    /**
     * Stores the report, then marks the detail and the diary rows as done. The folder list is
     * found from K_MIRROR_FOLDER_MAP, falling back to the detail's folderId. Diary 12 mapped to
     * folder 4 updates both diaryList.4 and diaryList.all. With no known folder, only the all-list
     * is updated.
     */
    fun saveMirrorReport(report: String, diaryId: Long) = synchronized(listLock) {
        cache.putRaw(mirrorKey(diaryId), cache.jsonInstance.encodeToString(report))
        val detail = loadDiaryDetail(diaryId)
        detail?.let {
            // saveDiaryDetail merges this copy with the stored detail it was just read from.
            saveDiaryDetail(it.copy(mirrorUsed = 1, mirrorLocked = true, mirrorReport = report, mirrorStage = "done"))
        }
        val folderMap: Map<String, Long> = cache.rawString(K_MIRROR_FOLDER_MAP)?.let {
            runCatching { cache.jsonInstance.decodeFromString<Map<String, Long>>(it) }.getOrNull()
        } ?: emptyMap()
        val cachedFolderId = folderMap[diaryId.toString()]
            ?: detail?.folderId
        if (cachedFolderId != null) markListDone(report, diaryId, cachedFolderId)
        markListDone(report, diaryId, null)
    }

    /**
     * Never creates a list or a row. It is a no-op when the list is absent or does not contain the
     * diary.
     */
    private fun markListDone(report: String, diaryId: Long, folderId: Long?) {
        val list = loadDiaries(folderId) ?: return
        val current = list.toMutableList()
        val idx = current.indexOfFirst { it.id == diaryId }
        if (idx < 0) return
        current[idx] = current[idx].copy(mirrorUsed = 1, mirrorLocked = true, mirrorReport = report, mirrorStage = "done")
        saveDiaries(current, folderId)
    }

    /**
     * These id lists are ordered and hold no duplicates, because the add methods append only ids
     * that are not yet present.
     */
    fun loadPendingMirrors(): List<Long> =
        cache.rawString(K_PENDING_MIRRORS)?.let {
            runCatching { cache.jsonInstance.decodeFromString<List<Long>?>(it) }.getOrNull()
        } ?: emptyList()
    fun addPendingMirror(diaryId: Long) = synchronized(listLock) {
        val current = loadPendingMirrors().toMutableList()
        if (!current.contains(diaryId)) {
            current.add(diaryId)
            cache.putRaw(K_PENDING_MIRRORS, cache.jsonInstance.encodeToString(current))
        }
    }
    /**
     * Returns whether the id was present. Under listLock, only one of two in-process callers
     * racing on the same id gets true.
     */
    fun removePendingMirror(diaryId: Long): Boolean = synchronized(listLock) {
        val current = loadPendingMirrors().toMutableList()
        if (current.contains(diaryId)) {
            cache.putRaw(K_PENDING_MIRRORS, cache.jsonInstance.encodeToString(current.filter { it != diaryId }))
            true
        } else {
            false
        }
    }

    fun loadUnseenReports(): List<Long> =
        cache.rawString(K_UNSEEN_REPORTS)?.let {
            runCatching { cache.jsonInstance.decodeFromString<List<Long>?>(it) }.getOrNull()
        } ?: emptyList()
    fun markUnseenReport(diaryId: Long) = synchronized(listLock) {
        val current = loadUnseenReports().toMutableList()
        if (!current.contains(diaryId)) {
            current.add(diaryId)
            cache.putRaw(K_UNSEEN_REPORTS, cache.jsonInstance.encodeToString(current))
        }
    }
    fun clearUnseenReport(diaryId: Long) = synchronized(listLock) {
        val current = loadUnseenReports().toMutableList()
        if (current.contains(diaryId)) {
            cache.putRaw(K_UNSEEN_REPORTS, cache.jsonInstance.encodeToString(current.filter { it != diaryId }))
        }
    }
    /**
     * A null folder leaves any earlier mapping in place. A later call with a folder replaces the
     * previous folder for that diary. Keys are strings because JSON object keys are strings.
     */
    fun recordMirrorFolder(diaryId: Long, folderId: Long?) = synchronized(listLock) {
        if (folderId == null) return@synchronized
        val map: Map<String, Long> = cache.rawString(K_MIRROR_FOLDER_MAP)?.let {
            runCatching { cache.jsonInstance.decodeFromString<Map<String, Long>>(it) }.getOrNull()
        } ?: emptyMap()
        val updated = map + (diaryId.toString() to folderId)
        cache.putRaw(K_MIRROR_FOLDER_MAP, cache.jsonInstance.encodeToString(updated))
    }

    /**
     * Unseen ids with no recorded folder are dropped. With unseen {12, 15} and map {"12": 4}, the
     * result is {4}.
     */
    fun foldersWithUnseenReports(): Set<Long> {
        val unseen = loadUnseenReports().toSet()
        if (unseen.isEmpty()) return emptySet()
        val map: Map<String, Long> = cache.rawString(K_MIRROR_FOLDER_MAP)?.let {
            runCatching { cache.jsonInstance.decodeFromString<Map<String, Long>>(it) }.getOrNull()
        } ?: emptyMap()
        return unseen.mapNotNull { map[it.toString()] }.toSet()
    }

    fun loadPendingDeletes(): List<Long> =
        cache.rawString(K_PENDING_DELETES)?.let {
            runCatching { cache.jsonInstance.decodeFromString<List<Long>?>(it) }.getOrNull()
        } ?: emptyList()
    fun addPendingDelete(diaryId: Long) = synchronized(listLock) {
        val current = loadPendingDeletes().toMutableList()
        if (!current.contains(diaryId)) {
            current.add(diaryId)
            cache.putRaw(K_PENDING_DELETES, cache.jsonInstance.encodeToString(current))
        }
    }
    fun removePendingDelete(diaryId: Long) = synchronized(listLock) {
        val current = loadPendingDeletes().toMutableList()
        if (current.contains(diaryId)) {
            cache.putRaw(K_PENDING_DELETES, cache.jsonInstance.encodeToString(current.filter { it != diaryId }))
        }
    }

    /**
     * Same add, dedupe and remove pattern as the id list, applied to string tokens.
     */
    fun loadPendingDeleteTokens(): List<String> =
        cache.rawString(K_PENDING_DELETE_TOKENS)?.let {
            runCatching { cache.jsonInstance.decodeFromString<List<String>?>(it) }.getOrNull()
        } ?: emptyList()
    fun addPendingDeleteToken(token: String) = synchronized(listLock) {
        val current = loadPendingDeleteTokens().toMutableList()
        if (!current.contains(token)) {
            current.add(token)
            cache.putRaw(K_PENDING_DELETE_TOKENS, cache.jsonInstance.encodeToString(current))
        }
    }
    fun removePendingDeleteToken(token: String) = synchronized(listLock) {
        val current = loadPendingDeleteTokens().toMutableList()
        if (current.contains(token)) {
            cache.putRaw(K_PENDING_DELETE_TOKENS, cache.jsonInstance.encodeToString(current.filter { it != token }))
        }
    }

    fun quotaTicket() = quotaWrites.ticket()

    /**
     * Negative totals are clamped, so -3 is stored as 0. The ticket may be null here, unlike in
     * saveQuotaSnapshot.
     */
    fun saveQuotaTotal(v: Int, ticket: Long? = null): Boolean = quotaWrites.write(ticket) {
        cache.putRaw(K_QUOTA_TOTAL, cache.jsonInstance.encodeToString(max(0, v)))
    }
    /**
     * The total and the lots are written inside the same write call, so the sequencer either
     * accepts both or neither.
     */
    fun saveQuotaSnapshot(v: Int, lots: List<MirrorQuotaLot>, ticket: Long): Boolean = quotaWrites.write(ticket) {
        cache.putRaw(K_QUOTA_TOTAL, cache.jsonInstance.encodeToString(max(0, v)))
        cache.putRaw(K_QUOTA_LOTS, cache.jsonInstance.encodeToString(lots))
    }

    private fun diaryDetailKey(id: Long) = "diaryDetail.$id"
    fun loadDiaryDetail(id: Long): DiaryDTO? =
        cache.rawString(diaryDetailKey(id))?.let {
            runCatching { cache.jsonInstance.decodeFromString<DiaryDTO?>(it) }.getOrNull()
        }
    /**
     * Merges with any stored detail, so newer cached text is not overwritten by an older incoming
     * copy.
     */
    fun saveDiaryDetail(dto: DiaryDTO) = synchronized(listLock) {
        val current = loadDiaryDetail(dto.id)
        val merged = current?.let { mergePreservingNewerText(dto, it) } ?: dto
        cache.putRaw(diaryDetailKey(dto.id), cache.jsonInstance.encodeToString(merged))
    }

    /**
     * A null or blank timestamp does nothing. The detail entry is written directly, without the
     * merge, and only the list for the given folderId is touched. In each, the later of the old
     * and new timestamp is kept.
     */
    fun updateContentModifiedAt(diaryId: Long, folderId: Long?, timestamp: String?) {
        if (timestamp.isNullOrBlank()) return
        synchronized(listLock) {
            loadDiaryDetail(diaryId)?.let {
                cache.putRaw(
                    diaryDetailKey(diaryId),
                    cache.jsonInstance.encodeToString(
                        it.copy(contentUpdatedAt = latestTimestamp(it.contentUpdatedAt, timestamp))
                    )
                )
            }
            val list = loadDiaries(folderId).orEmpty().toMutableList()
            val idx = list.indexOfFirst { it.id == diaryId }
            if (idx >= 0) {
                list[idx] = list[idx].copy(
                    contentUpdatedAt = latestTimestamp(list[idx].contentUpdatedAt, timestamp)
                )
                saveDiaries(list, folderId)
            }
        }
    }

    // Falls back to rhs whenever either side cannot be parsed.
    fun latestTimestamp(lhs: String?, rhs: String?): String? = when {
        lhs.isNullOrBlank() -> rhs
        rhs.isNullOrBlank() -> lhs
        else -> {
            val l = timestampMillis(lhs)
            val r = timestampMillis(rhs)
            if (l == null || r == null || l < r) rhs else lhs
        }
    }

    // Keeps the cached text fields when the cached copy is judged newer than the incoming one.
    private fun mergePreservingNewerText(incoming: DiaryDTO, cached: DiaryDTO): DiaryDTO {
        // Content versions decide when both sides have one: cached 5 against incoming 4 keeps the
        // cached text. Otherwise displayModifiedAt decides, and a tie keeps the cached text
        // because of >=.
        val cachedIsNewer = if (cached.contentVersion != null && incoming.contentVersion != null) {
            cached.contentVersion!! > incoming.contentVersion!!
        } else {
            val incomingTime = incoming.displayModifiedAt
            val cachedTime = cached.displayModifiedAt
            if (cachedTime.isNullOrBlank()) false
            else if (incomingTime.isNullOrBlank()) true
            else if (timestampMillis(cachedTime) != null && timestampMillis(incomingTime) != null) {
                timestampMillis(cachedTime)!! >= timestampMillis(incomingTime)!!
            } else {
                // When either display time fails to parse, the cached copy wins only if it has
                // contentUpdatedAt and the incoming copy does not.
                cached.contentUpdatedAt != null && incoming.contentUpdatedAt == null
            }
        }
        return incoming.copy(
            folderId = incoming.folderId ?: cached.folderId,
            title = if (cachedIsNewer) cached.title else (incoming.title ?: cached.title),
            diaryDate = incoming.diaryDate ?: cached.diaryDate,
            content = if (cachedIsNewer) cached.content else (incoming.content ?: cached.content),
            snippet = incoming.snippet ?: cached.snippet,
            contentRich = if (cachedIsNewer) cached.contentRich else (incoming.contentRich ?: cached.contentRich),
            charCount = incoming.charCount ?: cached.charCount,
            status = incoming.status ?: cached.status,
            complete = incoming.complete ?: cached.complete,
            mirrorUsed = incoming.mirrorUsed ?: cached.mirrorUsed,
            mirrorLocked = incoming.mirrorLocked ?: cached.mirrorLocked,
            mirrorReport = incoming.mirrorReport ?: cached.mirrorReport,
            mirrorClarityPercent = incoming.mirrorClarityPercent ?: cached.mirrorClarityPercent,
            createdAt = incoming.createdAt ?: cached.createdAt,
            updatedAt = latestTimestamp(cached.updatedAt, incoming.updatedAt),
            contentUpdatedAt = if (cachedIsNewer) cached.contentUpdatedAt else (incoming.contentUpdatedAt ?: cached.contentUpdatedAt),
            contentVersion = run {
                // Keeps the larger version. Incoming null with cached 3 gives 3, and both null
                // gives 0, which is stored as null.
                val v = maxOf(incoming.contentVersion ?: 0L, cached.contentVersion ?: 0L)
                if (v > 0L) v else null
            },
            mirrorStage = incoming.mirrorStage ?: cached.mirrorStage,
        )
    }

    /**
     * The parsers are tried in order: an instant with Z, a date-time with an offset, an ISO local
     * date-time, then the four patterns. Strings without a zone are read in the device's default
     * zone, so the same text can give different millis on different devices. If every pattern
     * gives null, firstNotNullOf throws, recoverCatching catches it, and the result is null.
     */
    private fun timestampMillis(raw: String): Long? = runCatching { Instant.parse(raw).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(raw, DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        .recoverCatching { listOf("yyyy-MM-dd HH:mm:ss.SSSSSS", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd").firstNotNullOf { pattern ->
            runCatching {
                val formatter = DateTimeFormatter.ofPattern(pattern, Locale.US)
                if (pattern == "yyyy-MM-dd") LocalDate.parse(raw, formatter).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                else LocalDateTime.parse(raw, formatter).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.getOrNull()
        } }
        .getOrNull()

    private fun mirrorStartKey() = "mirrorStarts"
    /**
     * Returns null when the map is absent or undecodable, or when the diary has no entry.
     */
    fun mirrorStart(diaryId: Long): Long? {
        val map: Map<String, Long> = cache.rawString(mirrorStartKey())?.let {
            runCatching { cache.jsonInstance.decodeFromString<Map<String, Long>>(it) }.getOrNull()
        } ?: return null
        return map[diaryId.toString()]
    }
    /**
     * An existing start is kept, so repeated calls keep the first time. An undecodable stored map
     * is treated as empty and overwritten with just this entry.
     */
    fun setMirrorStartIfAbsent(diaryId: Long) = synchronized(listLock) {
        val current: MutableMap<String, Long> = cache.rawString(mirrorStartKey())?.let {
            runCatching { cache.jsonInstance.decodeFromString<Map<String, Long>>(it) }.getOrNull()?.toMutableMap()
        } ?: mutableMapOf()
        if (current.containsKey(diaryId.toString())) return@synchronized
        // Start time is stored in epoch seconds.
        current[diaryId.toString()] = System.currentTimeMillis() / 1000
        cache.putRaw(mirrorStartKey(), cache.jsonInstance.encodeToString(current.toMap()))
    }
    /**
     * Writes only when an entry was actually removed.
     */
    fun clearMirrorStart(diaryId: Long) = synchronized(listLock) {
        val current: MutableMap<String, Long> = cache.rawString(mirrorStartKey())?.let {
            runCatching { cache.jsonInstance.decodeFromString<Map<String, Long>>(it) }.getOrNull()?.toMutableMap()
        } ?: mutableMapOf()
        if (!current.containsKey(diaryId.toString())) return@synchronized
        current.remove(diaryId.toString())
        cache.putRaw(mirrorStartKey(), cache.jsonInstance.encodeToString(current.toMap()))
    }

    fun hasMirrorFeedback(diaryId: Long): Boolean {
        val list: List<Long> = cache.rawString(K_MIRROR_FEEDBACK_DONE)?.let {
            runCatching { cache.jsonInstance.decodeFromString<List<Long>>(it) }.getOrNull()
        } ?: emptyList()
        return diaryId in list
    }
    /**
     * Appends each diary id at most once.
     */
    fun markMirrorFeedbackDone(diaryId: Long) = synchronized(listLock) {
        val current = (cache.rawString(K_MIRROR_FEEDBACK_DONE)?.let {
            runCatching { cache.jsonInstance.decodeFromString<List<Long>>(it) }.getOrNull()
        } ?: emptyList()).toMutableList()
        if (diaryId !in current) {
            current.add(diaryId)
            cache.putRaw(K_MIRROR_FEEDBACK_DONE, cache.jsonInstance.encodeToString(current.toList()))
        }
    }

    /**
     * An absent or undecodable flag reads as false. clearQuotaDirty stores false instead of
     * removing the key.
     */
    fun isQuotaDirty(): Boolean =
        cache.rawString(K_QUOTA_DIRTY)?.let {
            runCatching { cache.jsonInstance.decodeFromString<Boolean?>(it) }.getOrNull()
        } ?: false

    fun setQuotaDirty() = cache.putRaw(K_QUOTA_DIRTY, cache.jsonInstance.encodeToString(true))

    fun clearQuotaDirty() = cache.putRaw(K_QUOTA_DIRTY, cache.jsonInstance.encodeToString(false))

    /**
     * Null means never cached or undecodable, while an empty list means an empty folder list was
     * cached.
     */
    fun loadFolders(): List<DiaryFolderDTO>? =
        cache.rawString(K_FOLDERS)?.let {
            runCatching { cache.jsonInstance.decodeFromString<List<DiaryFolderDTO>?>(it) }.getOrNull()
        }

    fun saveFolders(folders: List<DiaryFolderDTO>) =
        cache.putRaw(K_FOLDERS, cache.jsonInstance.encodeToString(folders))

    fun loadArchive(): ArchiveContent? =
        cache.rawString(K_ARCHIVE)?.let {
            runCatching { cache.jsonInstance.decodeFromString<ArchiveContent?>(it) }.getOrNull()
        }

    fun saveArchive(c: ArchiveContent) =
        cache.putRaw(K_ARCHIVE, cache.jsonInstance.encodeToString(c))

    fun loadStats(): UserStats? =
        cache.rawString(K_STATS)?.let {
            runCatching { cache.jsonInstance.decodeFromString<UserStats?>(it) }.getOrNull()
        }

    fun saveStats(s: UserStats) =
        cache.putRaw(K_STATS, cache.jsonInstance.encodeToString(s))

    /**
     * Same load and overwrite pattern as the other single-key values, with no locking and no
     * merging.
     */
    fun loadServiceReports(): List<ServiceReportItem>? =
        cache.rawString(K_SERVICE_REPORTS)?.let {
            runCatching { cache.jsonInstance.decodeFromString<List<ServiceReportItem>?>(it) }.getOrNull()
        }

    fun saveServiceReports(items: List<ServiceReportItem>) =
        cache.putRaw(K_SERVICE_REPORTS, cache.jsonInstance.encodeToString(items))

    fun loadQuotaLots(): List<MirrorQuotaLot>? =
        cache.rawString(K_QUOTA_LOTS)?.let {
            runCatching { cache.jsonInstance.decodeFromString<List<MirrorQuotaLot>?>(it) }.getOrNull()
        }

    fun saveQuotaLots(lots: List<MirrorQuotaLot>) =
        cache.putRaw(K_QUOTA_LOTS, cache.jsonInstance.encodeToString(lots))

    /**
     * saveQuotaTotal and saveQuotaSnapshot clamp what they write to zero or more, but this reader
     * returns whatever is stored.
     */
    fun loadQuotaTotal(): Int? =
        cache.rawString(K_QUOTA_TOTAL)?.let {
            runCatching { cache.jsonInstance.decodeFromString<Int?>(it) }.getOrNull()
        }

    /**
     * Null here means nothing is recorded, which is distinct from an empty set that was saved.
     */
    fun loadShownQuotaLotIds(): Set<Long>? =
        cache.rawString(K_SHOWN_QUOTA_LOT_IDS)?.let {
            runCatching { cache.jsonInstance.decodeFromString<Set<Long>?>(it) }.getOrNull()
        }

    fun saveShownQuotaLotIds(ids: Set<Long>) =
        cache.putRaw(K_SHOWN_QUOTA_LOT_IDS, cache.jsonInstance.encodeToString(ids))

    /**
     * The invite code is stored as a JSON string, so a value written by saveInviteCode decodes
     * back unchanged.
     */
    fun loadInviteCode(): String? =
        cache.rawString(K_INVITE_CODE)?.let {
            runCatching { cache.jsonInstance.decodeFromString<String?>(it) }.getOrNull()
        }

    fun saveInviteCode(code: String) =
        cache.putRaw(K_INVITE_CODE, cache.jsonInstance.encodeToString(code))

    fun loadInviteStatus(): InviteStatus? =
        cache.rawString(K_INVITE_STATUS)?.let {
            runCatching { cache.jsonInstance.decodeFromString<InviteStatus?>(it) }.getOrNull()
        }

    fun saveInviteStatus(st: InviteStatus) =
        cache.putRaw(K_INVITE_STATUS, cache.jsonInstance.encodeToString(st))

    /**
     * Like every loader here, decoding errors are swallowed and come back as null.
     */
    fun loadMembership(): MembershipStatus? =
        cache.rawString(K_MEMBERSHIP)?.let {
            runCatching { cache.jsonInstance.decodeFromString<MembershipStatus?>(it) }.getOrNull()
        }

    fun saveMembership(st: MembershipStatus) =
        cache.putRaw(K_MEMBERSHIP, cache.jsonInstance.encodeToString(st))
}
