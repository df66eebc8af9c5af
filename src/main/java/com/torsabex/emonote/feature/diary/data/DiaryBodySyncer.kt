/*
 * Uploads each pending diary body as a draft while holding one mutex, so overlapping sync calls
 * run one after another. A body is dropped locally if it or the server reports deletion, and sent
 * once more with a raised revision after a stale write. Otherwise it is bound to its server id,
 * marked synced at the sent revision, and cached.
 */
package com.torsabex.emonote.feature.diary.data

import com.torsabex.emonote.core.network.apiCall
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Uploads pending local diary bodies as drafts, one body at a time and under a single mutex.
 * Bodies that are pending deletion are dropped instead of uploaded.
 */
@Singleton
class DiaryBodySyncer @Inject constructor(
    private val api: DiaryApi,
    private val store: DiaryBodyStore,
    private val cache: DiaryCacheStore,
) {
    private val mutex = Mutex()

    suspend fun syncPending() {
        mutex.withLock {
            // Migration runs before pending() so that legacy drafts are included in this same
            // pass.
            store.migrateLegacyPendingDrafts()
            store.pending().forEach { body -> syncOne(body) }
        }
    }

    private suspend fun syncOne(initial: DiaryBodyEntity) {
        var body = initial
        if (isDeleted(body)) {
            store.remove(body.diaryId, body.clientToken)
            store.flush()
            return
        }

        // A stale write can be repaired at most once by advancing above the server version.
        repeat(2) { repair ->
            if (isDeleted(body)) {
                store.remove(body.diaryId, body.clientToken)
                store.flush()
                return
            }
            // The revision is captured before the upload so that markSynced acknowledges what was
            // sent, not a revision written in the meantime.
            val sendRevision = body.localRevision
            // Any thrown failure or null result ends this body's sync without touching the store.
            val result = runCatching {
                apiCall {
                    api.draft(
                        DiaryDraftBody(
                            diaryId = body.diaryId,
                            folderId = body.folderId,
                            clientToken = body.clientToken,
                            title = body.title,
                            content = body.content,
                            contentRich = body.contentRich,
                            contentVersion = sendRevision,
                        ),
                    )
                }
            }.getOrNull() ?: return

            // Deletion is checked again because a delete may have been queued locally while the
            // upload was in flight.
            if (result.deleted == true || isDeleted(body)) {
                store.remove(body.diaryId, body.clientToken)
                store.flush()
                return
            }

            if (result.staleWrite == true) {
                // For example, if the server stored 7 and we sent 5, the revision is raised to 8.
                val serverRevision = result.storedContentVersion ?: sendRevision
                val repaired = store.raiseRevision(body.diaryId, body.clientToken, serverRevision + 1)
                    ?: return
                // Only the first pass adopts the repaired body; a second stale write just ends the
                // loop.
                if (repair == 0) body = repaired
                return@repeat
            }

            val returnedId = result.diaryId
            // Persist the server identity before acknowledging this revision.
            if (body.diaryId == null && returnedId != null && returnedId > 0L && body.clientToken != null) {
                store.bindRealId(body.clientToken, returnedId)
                // The body is reloaded after binding so that markSynced sees the stored entity.
                body = store.load(returnedId) ?: body.copy(diaryId = returnedId)
            }
            val id = body.diaryId ?: returnedId
            store.markSynced(id, body.clientToken, sendRevision)
            // The companion is cached only once an id is known.
            if (id != null) cache.saveCompanion(result, id)
            return
        }
    }

    /**
     * Null ids and tokens never match a pending delete.
     */
    private fun isDeleted(body: DiaryBodyEntity): Boolean =
        body.diaryId?.let { it in cache.loadPendingDeletes() } == true ||
            body.clientToken?.let { it in cache.loadPendingDeleteTokens() } == true
}
