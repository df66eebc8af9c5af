package com.torsabex.emonote.feature.diary

import android.util.Log
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.DataEventBus
import com.torsabex.emonote.core.events.DataEventOrigin
import com.torsabex.emonote.feature.diary.data.CompanionResult
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.diary.data.semanticSnapshot
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Runs semantic mirror analyses for diary entries in the service's own scope, so a result
 * outlives the screen that asked for it.
 *
 * At most one analysis per entry runs at a time; anything arriving mid-flight is coalesced into
 * a single trailing run on the latest text, and every result is checked for currency before it
 * is written to the local cache.
 */
@Singleton
class MirrorSemanticService @Inject constructor(
    private val repo: DiaryRepository,
) {
    /** How a finished analysis was settled. */
    enum class Settlement { NEW_SNAPSHOT, EMPTY_EVALUATION, STALE, FAILED }

    /**
     * One settled analysis, emitted on [settled]. [diaryId] is null when no entry id could be
     * resolved for the request.
     */
    data class Settled(
        val diaryId: Long?,
        val result: CompanionResult?,
        val settlement: Settlement,
    )

    /** What triggered the request: editing in the page, or leaving it. */
    enum class Reason { IN_PAGE, DEPARTURE }

    /**
     * Snapshot of one request's inputs, kept as the trailing run while a flight is active.
     */
    private data class PendingRequest(
        val content: String,
        val folderId: Long?,
        val title: String?,
        val reason: Reason,
    )

    /**
     * Identity of an analysis flight: the persisted id, or the client token while the entry has
     * no id yet.
     */
    private sealed interface Key {
        data class Id(val value: Long) : Key
        data class Token(val value: String) : Key
    }

    // SupervisorJob: a failing run must not cancel the shared scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards every map and set below; repository calls are made outside it except inside
     * isTombstoned callers that hold it.
     */
    private val lock = Any()

    /**
     * A key present here has a running coroutine that will call finish and remove it.
     */
    private val inflight = mutableSetOf<Key>()

    /** Latest request that arrived while its key was in flight; run after that flight settles. */
    private val queued = mutableMapOf<Key, PendingRequest>()

    /** clientToken → persisted id, once the token's create has resolved. */
    private val tokenToId = mutableMapOf<String, Long>()

    /** Effective character count of the content last dispatched for analysis. */
    private val analyzedChars = mutableMapOf<Long, Int>()

    /** Hash of the content last dispatched; an identical request for the same id is skipped. */
    private val analyzedHash = mutableMapOf<Long, Int>()

    /** Per-diary request sequence, bumped before every dispatched analysis. */
    private val seqByDiary = mutableMapOf<Long, Int>()

    /** Highest semantic version this service has adopted per diary. */
    private val adoptedVersion = mutableMapOf<Long, Long>()

    /**
     * Filled only when a NEW_SNAPSHOT produces a snapshot.
     */
    private val latestSnapshotByDiary = mutableMapOf<Long, MirrorSemanticSnapshot>()

    private val _settled = MutableSharedFlow<Settled>(extraBufferCapacity = 16)
    val settled: SharedFlow<Settled> = _settled

    /**
     * Request a semantic refresh. Returns true when the work was launched, or queued behind the
     * in-flight run for the same entry. Returns false for blank text, when neither an id nor a
     * [createTask] is given, when the identity cannot be resolved, for deleted entries, and for
     * content identical to what was last analyzed.
     *
     * When [diaryId] is not known yet, [createTask] is the deferred that mints it.
     */
    fun request(
        diaryId: Long?,
        clientToken: String?,
        createTask: Deferred<Long?>?,
        content: String,
        folderId: Long?,
        title: String?,
        reason: Reason,
    ): Boolean {
        if (content.isBlank() || (diaryId == null && createTask == null)) return false
        // The key is computed under its own lock, so a token may resolve to an id between this and
        // the next block.
        val key = synchronized(lock) { canonicalKey(diaryId, clientToken) } ?: return false
        val pending = PendingRequest(content, folderId, title, reason)
        // Entries pending deletion or already deleted are never analyzed.
        synchronized(lock) {
            if (isTombstoned(diaryId, clientToken, folderId)) return false
            // Same content as the last dispatched analysis: nothing new to analyze.
            if (key is Key.Id) {
                val previousShape = analyzedHash[key.value]
                // Only Id keys are checked; a token-keyed request is never skipped as identical
                // because hashes are stored per id.
                if (previousShape != null && previousShape == content.hashCode()) return false
            }
            // One run per key; later requests replace the queued trailing one.
            if (!inflight.add(key)) {
                // Replacing the queued entry keeps only the newest text; intermediate edits are
                // never analyzed.
                queued[key] = pending
                return true
            }
        }
        // Launched outside the lock; run suspends on createTask and the network call.
        scope.launch { run(key, pending, diaryId, clientToken, createTask) }
        return true
    }

    fun isInFlight(diaryId: Long?, clientToken: String?): Boolean = synchronized(lock) {
        val key = canonicalKey(diaryId, clientToken) ?: return@synchronized false
        key in inflight
    }

    /** Latest adopted snapshot for [diaryId], if any. */
    internal fun snapshot(diaryId: Long?): MirrorSemanticSnapshot? = synchronized(lock) {
        if (diaryId == null) null else latestSnapshotByDiary[diaryId]
    }

    private suspend fun run(
        initialKey: Key,
        pending: PendingRequest,
        diaryId: Long?,
        clientToken: String?,
        createTask: Deferred<Long?>?,
    ) {
        var key = initialKey
        // Without an id, wait for the create that mints it.
        val id = diaryId ?: createTask?.await()
        // No usable id: there is nothing to analyze.
        if (id == null || id <= 0) {
            // finish with a null id emits FAILED and releases the token key, but cannot rerun a
            // queued request.
            finish(key, null, pending, null, null)
            return
        }
        // Once the id is known, move the token's flight and queued request onto the id key.
        var ref = key
        synchronized(lock) {
            if (key is Key.Token) {
                // Later requests that still carry only the token resolve to this id in
                // canonicalKey and join the same flight.
                tokenToId[key.value] = id
                inflight.remove(key)
                // A request queued under the token must follow the flight to the id key, or the
                // trailing run would never be found when finish removes the id key.
                queued.remove(key)?.let { queued[Key.Id(id)] = it }
                key = Key.Id(id)
                inflight.add(key)
                ref = key
            }
        }
        // Deleted in the meantime: settle without analyzing so the queue can drain.
        if (isTombstoned(id, clientToken, pending.folderId)) {
            finish(ref, id, pending, null, null)
            return
        }

        // The sequence is assigned at dispatch, not at admission.
        val seq = synchronized(lock) {
            // The first dispatched analysis for a diary gets sequence 1; a later dispatch gets the
            // next number, which classifySettlement uses to recognise an outdated reply.
            val next = (seqByDiary[id] ?: 0) + 1
            seqByDiary[id] = next
            // Recorded before the call, so requests arriving during it see this content as analyzed.
            analyzedChars[id] = DiaryWriteViewModel.effectiveCharCount(pending.content)
            analyzedHash[id] = pending.content.hashCode()
            next
        }
        Log.d(TAG, "semantic start diaryId=$id reason=${pending.reason} seq=$seq")

        // runCatching also catches CancellationException, so a cancelled call settles as FAILED
        // instead of propagating.
        val result = runCatching {
            repo.companion(
                content = pending.content,
                diaryId = id,
                folderId = pending.folderId,
                title = pending.title,
                requestSeq = seq,
            )
        }.getOrElse {
            Log.w(TAG, "semantic failed diaryId=$id seq=$seq", it)
            null
        }
        finish(ref, id, pending, result, seq)
    }

    /**
     * Land a finished analysis and emit its settlement. Without a result, the content hash is
     * forgotten so the same text can be requested again. Afterwards the queued trailing request
     * runs if its text grew by at least [DELTA_THRESHOLD] effective characters.
     */
    private fun finish(
        key: Key,
        diaryId: Long?,
        completed: PendingRequest,
        result: CompanionResult?,
        requestSeq: Int?,
    ) {
        // With a result, land decides between snapshot, empty evaluation and stale.
        val settlement = if (diaryId == null || result == null) {
            Settlement.FAILED
        } else {
            land(result, diaryId, completed.folderId, requestSeq, completed.content)
        }
        // Covers failures, calls with no id and exceptions from the repository, which runCatching
        // turned into null.
        if (result == null && diaryId != null) {
            // No result for this text: let the same content be requested again.
            synchronized(lock) { analyzedHash.remove(diaryId) }
        }
        // tryEmit never suspends; with 16 buffered slots, a settlement is dropped when the buffer
        // is full and a subscriber is lagging.
        _settled.tryEmit(Settled(diaryId, result, settlement))

        // The settlement lands first; only then may the trailing request continue.
        val next = synchronized(lock) {
            // inflight and queued are cleared in one locked step, so a request arriving now either
            // queues before this removal or starts its own flight.
            inflight.remove(key)
            queued.remove(key)
        } ?: return
        // Without an id there is nothing to key a trailing run on.
        if (diaryId == null) return
        val analyzedLength = synchronized(lock) { analyzedChars[diaryId] ?: 0 }
        // Skip the trailing run unless the text grew enough since the last analysis.
        val current = DiaryWriteViewModel.effectiveCharCount(next.content)
        // Integer difference of effective counts; a trailing request that shrank or grew by fewer
        // than 50 characters, e.g. 1200 analyzed and 1230 queued, is dropped rather than rerun.
        if (current - analyzedLength < MirrorSemanticService.DELTA_THRESHOLD) return
        // Re-enters through request, so the blank, tombstone and identical-hash checks apply
        // again; the key was already freed above, so this launches a fresh flight.
        request(diaryId, null, null, next.content, next.folderId, next.title, next.reason)
    }

    private fun land(
        result: CompanionResult,
        diaryId: Long,
        folderId: Long?,
        requestSeq: Int?,
        sourceText: String,
    ): Settlement {
        // A delete may have landed while the run was in flight — do not resurrect a mirror row.
        if (isTombstoned(diaryId, null, folderId)) return Settlement.STALE

        // Read outside the lock; only the version lookup itself is synchronized.
        val cached = repo.cache.loadCompanion(diaryId)
        // Judge against the version this service adopted for the diary, else the cached one.
        val knownVersion = synchronized(lock) {
            // The adopted version wins over the cache, so an older cached row cannot make an
            // already superseded result look new.
            adoptedVersion[diaryId] ?: (cached?.semanticVersion ?: 0L)
        }
        val settlement = classifySettlement(
            version = result.semanticVersion,
            knownVersion = knownVersion,
            safetyEvaluated = result.safetyEvaluated,
            requestSeq = result.requestSeq,
            expectedSeq = requestSeq,
        )
        when (settlement) {
            // Nothing adopted: let the same content be requested again.
            Settlement.EMPTY_EVALUATION -> synchronized(lock) { analyzedHash.remove(diaryId) }
            Settlement.STALE, Settlement.FAILED -> Unit
            Settlement.NEW_SNAPSHOT -> {
                // The adopted version advances only for a snapshot that is actually written.
                result.semanticVersion?.let { synchronized(lock) { adoptedVersion[diaryId] = it } }
                // Save under the resolved id when the result carries none.
                val fromCreated = result.copy(diaryId = result.diaryId ?: diaryId)
                repo.cache.saveCompanion(fromCreated, diaryId)
                val snapshot = fromCreated.semanticSnapshot(sourceText)
                snapshot?.let { synchronized(lock) { latestSnapshotByDiary[diaryId] = it } }
                DataEventBus.post(
                    DataDomain.DIARY,
                    origin = DataEventOrigin.LOCAL,
                    payload = mapOf(
                        "diaryId" to diaryId,
                        "clarity" to (fromCreated.mirrorClarityPercent ?: 0),
                        "canOpen" to fromCreated.canOpen,
                    ),
                )
                Log.d(
                    TAG,
                    "semantic adopted diaryId=$diaryId version=${fromCreated.semanticVersion} " +
                        "clarity=${fromCreated.mirrorClarityPercent}",
                )
            }
        }
        return settlement
    }

    companion object {
        private const val TAG = "MirrorSemantic"

        /** Minimum growth in effective characters before a queued trailing request is run. */
        const val DELTA_THRESHOLD = 50

        /**
         * Decide how a result lands. [knownVersion] is the highest version already known for
         * this diary; without a version, [requestSeq] is compared with [expectedSeq].
         */
        fun classifySettlement(
            version: Long?,
            knownVersion: Long,
            safetyEvaluated: Boolean?,
            requestSeq: Int?,
            expectedSeq: Int?,
        ): Settlement = when {
            // A real server version is the authority — but only over what this diary already holds.
            version != null -> when {
                // Example: known 4, result 5 gives NEW_SNAPSHOT; result 4 or 3 gives STALE unless
                // the equal-version empty case applies.
                version > knownVersion -> Settlement.NEW_SNAPSHOT
                // Same version with safety not evaluated means the server produced nothing usable
                // for this text; other equal or older versions are stale.
                version == knownVersion && safetyEvaluated == false -> Settlement.EMPTY_EVALUATION
                else -> Settlement.STALE
            }
            // Without a version, the per-diary sequence is the only signal left.
            requestSeq != null && expectedSeq != null && requestSeq != expectedSeq ->
                Settlement.STALE
            else -> Settlement.NEW_SNAPSHOT
        }
    }

    /** Map a request to its flight key, preferring the id a token has resolved to. */
    private fun canonicalKey(diaryId: Long?, clientToken: String?): Key? = when {
        // An id wins over a token whenever both are given.
        diaryId != null && diaryId > 0 -> Key.Id(diaryId)
        clientToken != null && clientToken.isNotBlank() ->
            tokenToId[clientToken]?.let { Key.Id(it) } ?: Key.Token(clientToken)
        else -> null
    }

    /**
     * Checks pending deletes, folder deletions when a folder is known, and token tombstones for
     * creates that have no id yet.
     */
    private fun isTombstoned(diaryId: Long?, clientToken: String?, folderId: Long?): Boolean =
        diaryId != null && (
            diaryId in repo.cache.loadPendingDeletes() ||
                (folderId != null && diaryId in repo.cache.loadDeletedIds(folderId))
            ) ||
            // A create without an id yet is covered by its token's tombstone.
            (clientToken != null && clientToken in repo.cache.loadPendingDeleteTokens())
}
