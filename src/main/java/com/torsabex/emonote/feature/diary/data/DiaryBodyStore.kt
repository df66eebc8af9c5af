/*
 * Keeps each signed-in user's diary bodies in an in-memory map backed by the dao, so the editor
 * can read and write a body without waiting on disk. Reads check the map first under "id:" and
 * "token:" keys, then fall back to the dao and cache what they find. Every database change goes
 * through one unlimited channel drained by a single coroutine, so changes land in the order they
 * were sent. Callers that need completion attach a deferred and suspend until the consumer has
 * handled their event. Rows read back from the database are cached only when memory holds no newer
 * local revision.
 */
package com.torsabex.emonote.feature.diary.data

import android.util.Log
import com.torsabex.emonote.core.auth.AuthStore
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@Singleton
class DiaryBodyStore @Inject constructor(
    private val dao: DiaryBodyDao,
    private val authStore: AuthStore,
    private val legacyCache: DiaryCacheStore,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unlimited capacity means trySend in write and remove does not fail for lack of room, so
     * those non-suspending calls never wait.
     */
    private val events = Channel<Event>(Channel.UNLIMITED)
    /**
     * Keys look like "owner|id:N" or "owner|token:T", so one body can be reached by either its
     * server id or its client token.
     */
    private val memory = ConcurrentHashMap<String, DiaryBodyEntity>()

    init {
        // Single consumer keeps all database writes in submission order.
        scope.launch {
            for (event in events) {
                try {
                    handle(event)
                    // A failed event is logged and reported to its waiter, and the loop goes on to
                    // the next one.
                    event.done?.complete(Unit)
                } catch (error: Throwable) {
                    Log.e(TAG, "正文落盘失败", error)
                    // Raise is sent without a done deferred, so its own result must be failed here
                    // or its caller would wait forever.
                    event.done?.completeExceptionally(error)
                    (event as? Event.Raise)?.result?.completeExceptionally(error)
                }
            }
        }
    }

    fun peek(diaryId: Long? = null, clientToken: String? = null): DiaryBodyEntity? {
        val owner = ownerKey() ?: return null
        // An id hit wins over a token hit.
        if (diaryId != null) memory[memoryKey(owner, "id:$diaryId")]?.let { return it }
        if (clientToken != null) return memory[memoryKey(owner, "token:$clientToken")]
        return null
    }

    suspend fun load(diaryId: Long? = null, clientToken: String? = null): DiaryBodyEntity? {
        val owner = ownerKey() ?: return null
        peek(diaryId, clientToken)?.let { return it }
        // The token is queried only when there is no id or no row for it.
        val entity = (diaryId?.let { dao.findByDiaryId(owner, it) }
            ?: clientToken?.let { dao.findByClientToken(owner, it) })
            ?: return null
        remember(entity)
        return entity
    }

    /**
     * Blocks the calling thread until the load finishes, for callers outside a coroutine.
     */
    @Throws(InterruptedException::class)
    fun loadForEditor(diaryId: Long? = null, clientToken: String? = null): DiaryBodyEntity? =
        runBlocking(Dispatchers.IO) { load(diaryId, clientToken) }

    fun write(
        diaryId: Long?,
        clientToken: String?,
        folderId: Long?,
        title: String?,
        content: String,
        contentRich: String?,
        localRevision: Long,
    ) {
        // The map is updated at once, so peek sees the new text before the queued database write
        // runs.
        val owner = ownerKey() ?: return
        // With neither a positive id nor a non-blank token there is no key, and nothing is saved.
        val key = storageKey(diaryId, clientToken) ?: return
        val previous = peek(diaryId?.takeIf { it > 0 }, clientToken)
        // The local revision never goes backward: passing 3 while 5 is cached stores 5.
        // syncedRevision is carried over from the cached copy.
        val entity = DiaryBodyEntity(
            ownerKey = owner,
            storageKey = key,
            diaryId = diaryId?.takeIf { it > 0 },
            clientToken = clientToken,
            folderId = folderId,
            title = title,
            content = content,
            contentRich = contentRich,
            localRevision = maxOf(localRevision, previous?.localRevision ?: 0L),
            syncedRevision = previous?.syncedRevision ?: 0L,
            updatedAt = System.currentTimeMillis(),
            dirtyOperation = DIRTY_UPSERT,
        )
        remember(entity)
        events.trySend(Event.Upsert(entity))
    }

    suspend fun seedFromServer(
        diaryId: Long,
        folderId: Long?,
        title: String?,
        content: String,
        contentRich: String?,
        revision: Long,
    ): DiaryBodyEntity {
        // An existing local body is returned as it is, whatever its revision.
        load(diaryId = diaryId)?.let { return it }
        // With no signed-in user, an "anon" entity is returned without being cached or stored.
        val owner = ownerKey() ?: return DiaryBodyEntity(
            ownerKey = "anon",
            storageKey = "id:$diaryId",
            diaryId = diaryId,
            clientToken = null,
            folderId = folderId,
            title = title,
            content = content,
            contentRich = contentRich,
            localRevision = revision,
            syncedRevision = revision,
            updatedAt = System.currentTimeMillis(),
        )
        val entity = DiaryBodyEntity(
            ownerKey = owner,
            storageKey = "id:$diaryId",
            diaryId = diaryId,
            clientToken = null,
            folderId = folderId,
            title = title,
            content = content,
            contentRich = contentRich,
            localRevision = revision,
            syncedRevision = revision,
            updatedAt = System.currentTimeMillis(),
        )
        remember(entity)
        // Suspends until the row is written.
        Event.Upsert(entity).also { await(it) }
        return entity
    }

    suspend fun markSynced(diaryId: Long?, clientToken: String?, revision: Long) {
        val owner = ownerKey() ?: return
        val event = Event.MarkSynced(owner, diaryId, clientToken, revision)
        await(event)
    }

    suspend fun bindRealId(clientToken: String, diaryId: Long) {
        val owner = ownerKey() ?: return
        await(Event.Bind(owner, clientToken, diaryId))
    }

    suspend fun raiseRevision(
        diaryId: Long?,
        clientToken: String?,
        minimumRevision: Long,
    ): DiaryBodyEntity? {
        val owner = ownerKey() ?: return null
        val result = CompletableDeferred<DiaryBodyEntity?>()
        // Uses send rather than await because the entity comes back through its own deferred.
        events.send(Event.Raise(owner, diaryId, clientToken, minimumRevision, result))
        return result.await()
    }

    fun remove(diaryId: Long?, clientToken: String?) {
        val owner = ownerKey() ?: return
        // Cache entries are dropped at once; the database delete is queued behind earlier writes.
        diaryId?.let { memory.remove(memoryKey(owner, "id:$it")) }
        clientToken?.let { memory.remove(memoryKey(owner, "token:$it")) }
        events.trySend(Event.Remove(owner, diaryId, clientToken))
    }

    suspend fun pending(): List<DiaryBodyEntity> {
        val owner = ownerKey() ?: return emptyList()
        // Queued writes must reach the database before dao.pending queries it.
        flush()
        // A database row replaces a cached one only if the cached copy is not newer.
        return dao.pending(owner).onEach { if (!cachedNewer(it)) remember(it) }
    }

    suspend fun migrateLegacyPendingDrafts() {
        legacyCache.loadPendingDrafts().forEach { draft ->
            val owner = ownerKey() ?: return
            val key = storageKey(draft.diaryId, draft.clientToken) ?: return@forEach
            val entity = DiaryBodyEntity(
                ownerKey = owner,
                storageKey = key,
                diaryId = draft.diaryId,
                clientToken = draft.clientToken,
                folderId = draft.folderId,
                title = draft.title,
                content = draft.content,
                contentRich = draft.contentRich,
                localRevision = draft.contentVersion,
                syncedRevision = 0L,
                updatedAt = System.currentTimeMillis(),
                dirtyOperation = DIRTY_UPSERT,
            )
            remember(entity)
            await(Event.Upsert(entity))
            // The legacy draft is removed only after its row is written; if await throws, it stays
            // in the legacy cache.
            legacyCache.removePendingDraft(draft.diaryId, draft.clientToken)
        }
    }

    suspend fun flush() {
        // Barrier does nothing, so its completion only means every earlier event has been handled.
        await(Event.Barrier())
    }

    private suspend fun await(event: Event) {
        val deferred = CompletableDeferred<Unit>()
        // done must be set before send, or the consumer could handle the event without seeing it.
        event.done = deferred
        events.send(event)
        deferred.await()
    }

    private suspend fun handle(event: Event) {
        when (event) {
            is Event.Upsert -> dao.upsertNewest(event.entity)
            is Event.MarkSynced -> {
                dao.markSynced(event.owner, event.diaryId, event.clientToken, event.revision)
                // A write queued after this event may already have cached a higher revision, which
                // must not be replaced.
                loadFresh(event.owner, event.diaryId, event.clientToken)?.takeUnless(::cachedNewer)?.let(::remember)
            }
            is Event.Bind -> {
                val tokenKey = memoryKey(event.owner, "token:${event.clientToken}")
                // The old token entry is dropped first; remember adds it back only if the bound
                // row still carries the token.
                dao.bindRealId(event.owner, event.clientToken, event.diaryId)?.takeUnless(::cachedNewer)?.let { entity ->
                    memory.remove(tokenKey)
                    remember(entity)
                }
            }
            is Event.Raise -> {
                val entity = dao.raiseRevision(
                    event.owner,
                    event.diaryId,
                    event.clientToken,
                    event.minimumRevision,
                )
                entity?.takeUnless(::cachedNewer)?.let(::remember)
                // Completes with null when the dao finds no row.
                event.result.complete(entity)
            }
            is Event.Remove -> dao.delete(event.owner, event.diaryId, event.clientToken)
            is Event.Barrier -> Unit
        }
    }

    private suspend fun loadFresh(
        owner: String,
        diaryId: Long?,
        clientToken: String?,
    ): DiaryBodyEntity? {
        return diaryId?.let { dao.findByDiaryId(owner, it) }
            ?: clientToken?.let { dao.findByClientToken(owner, it) }
    }

    private fun remember(entity: DiaryBodyEntity) {
        // Example: owner "7", id 12, token "t" gives "7|id:12" and "7|token:t"; the storage key
        // "id:12" maps to the same entry as the id key.
        memory[memoryKey(entity.ownerKey, entity.storageKey)] = entity
        entity.diaryId?.let { memory[memoryKey(entity.ownerKey, "id:$it")] = entity }
        entity.clientToken?.let { memory[memoryKey(entity.ownerKey, "token:$it")] = entity }
    }

    /**
     * True when a write still queued behind the current event has already cached a newer revision
     * of this body under its id or token; a row read back from the database then must not replace
     * it.
     */
    private fun cachedNewer(entity: DiaryBodyEntity) =
        listOfNotNull(entity.diaryId?.let { "id:$it" }, entity.clientToken?.let { "token:$it" })
            .any { (memory[memoryKey(entity.ownerKey, it)]?.localRevision ?: Long.MIN_VALUE) > entity.localRevision }

    /**
     * Null while no user is signed in, which makes most public calls do nothing.
     */
    private fun ownerKey() = authStore.userId.value?.toString()

    /**
     * Example: (0, "abc") gives "token:abc", (5, "abc") gives "id:5", and (null, " ") gives null.
     */
    private fun storageKey(diaryId: Long?, clientToken: String?) =
        diaryId?.takeIf { it > 0 }?.let { "id:$it" }
            ?: clientToken?.takeIf { it.isNotBlank() }?.let { "token:$it" }

    /**
     * The owner prefix keeps different users' bodies apart in the shared map.
     */
    private fun memoryKey(owner: String, storage: String) = "$owner|$storage"

    private sealed class Event {
        /**
         * Set only by await; it stays null for events sent with trySend and for Raise.
         */
        var done: CompletableDeferred<Unit>? = null

        class Upsert(val entity: DiaryBodyEntity) : Event()
        class MarkSynced(
            val owner: String,
            val diaryId: Long?,
            val clientToken: String?,
            val revision: Long,
        ) : Event()
        class Bind(
            val owner: String,
            val clientToken: String,
            val diaryId: Long,
        ) : Event()
        class Raise(
            val owner: String,
            val diaryId: Long?,
            val clientToken: String?,
            val minimumRevision: Long,
            val result: CompletableDeferred<DiaryBodyEntity?>,
        ) : Event()
        class Remove(
            val owner: String,
            val diaryId: Long?,
            val clientToken: String?,
        ) : Event()
        class Barrier : Event()
    }

    private companion object {
        const val TAG = "DiaryBodyStore"
        /** dirtyOperation of a body written locally and not yet synced. */
        const val DIRTY_UPSERT = "upsert"
    }
}
