/*
 * Checks the diary body DAO and DiaryBodyStore against the database that the app's module builds.
 * HeldDao delegates every query to that real DAO but parks markSynced and bindRealId on a pair of
 * deferreds. A test can then write a newer edit exactly while a sync step is in flight, and only
 * afterwards let that step finish. store wraps a given DAO in a DiaryBodyStore with a signed-in
 * AuthStore and a JSON-backed cache, so write, flush and peek go through the store's own layers.
 */
package com.torsabex.emonote.feature.diary.data

import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.core.storage.LocalCache
import com.torsabex.emonote.core.storage.TokenStore
import com.torsabex.emonote.feature.main.MainTabSelection
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.torsabex.emonote.EmoNoteTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(EmoNoteTestRunner::class)
class DiaryBodyDaoTest {

    /**
     * One DAO serves both the direct tests and HeldDao's delegation, so both see the same rows.
     */
    private val dao = DiaryBodyDatabaseModule.provideDiaryBodyDatabase(RuntimeEnvironment.getApplication()).diaryBodyDao()

    /**
     * Every body shares owner u1, key id:7 and diary 7, so successive calls target the same row;
     * only content and local revision differ.
     */
    private fun body(content: String, revision: Long) = DiaryBodyEntity(
        ownerKey = "u1", storageKey = "id:7", diaryId = 7, content = content,
        localRevision = revision, syncedRevision = 0, updatedAt = 0,
    )

    /** The app's DAO, with markSynced and bindRealId held until [open] completes, as if the write queue were busy. */
    private inner class HeldDao : DiaryBodyDao() {
        // reached tells the test the call has arrived, and open lets it go on. Both complete once,
        // so only the first held call waits and later calls pass straight through.
        val reached = CompletableDeferred<Unit>()
        val open = CompletableDeferred<Unit>()
        private suspend fun hold() { reached.complete(Unit); open.await() }
        override suspend fun findByDiaryId(ownerKey: String, diaryId: Long) = dao.findByDiaryId(ownerKey, diaryId)
        override suspend fun findByClientToken(ownerKey: String, clientToken: String) = dao.findByClientToken(ownerKey, clientToken)
        override suspend fun insert(entity: DiaryBodyEntity) = dao.insert(entity)
        override suspend fun delete(ownerKey: String, diaryId: Long?, clientToken: String?) = dao.delete(ownerKey, diaryId, clientToken)
        override suspend fun deleteByStorageKey(ownerKey: String, storageKey: String) = dao.deleteByStorageKey(ownerKey, storageKey)
        override suspend fun pending(ownerKey: String) = dao.pending(ownerKey)
        override suspend fun markSynced(ownerKey: String, diaryId: Long?, clientToken: String?, revision: Long) {
            hold(); dao.markSynced(ownerKey, diaryId, clientToken, revision)
        }
        override suspend fun bindRealId(ownerKey: String, clientToken: String, diaryId: Long): DiaryBodyEntity? {
            // After the hold, DiaryBodyDao's own bindRealId body runs rather than the delegate's.
            hold(); return super.bindRealId(ownerKey, clientToken, diaryId)
        }
    }

    private fun store(dao: DiaryBodyDao): DiaryBodyStore {
        val context = RuntimeEnvironment.getApplication()
        // A signed-in AuthStore, which both the store and the cache are built on.
        val auth = AuthStore(TokenStore(context), MainTabSelection()).apply { signIn("token", 5L, null) }
        return DiaryBodyStore(dao, auth, DiaryCacheStore(LocalCache(context, auth, Json)))
    }

    @Test
    fun anOlderRevisionNeverOverwritesANewerBody() = runBlocking {
        // Revision 2 and then 1: the lower one is ignored, and 3 then replaces it, so the row
        // keeps the highest localRevision.
        dao.upsertNewest(body("second", revision = 2))
        dao.upsertNewest(body("first", revision = 1))
        assertEquals("second", dao.findByDiaryId("u1", 7)?.content)
        dao.upsertNewest(body("third", revision = 3))
        assertEquals("third", dao.findByDiaryId("u1", 7)?.content)
    }

    @Test
    fun anEditQueuedBehindASyncStepStaysTheCachedBody() = runBlocking {
        // Synced by its id.
        var held = HeldDao()
        var store = store(held)
        store.write(7, null, null, null, "first", null, localRevision = 1)
        // flush lets queued writes land before the sync step starts.
        store.flush()
        // markSynced runs on another thread and stops inside HeldDao; awaiting reached makes the
        // second write happen while revision 1 is being marked synced.
        val synced = async(Dispatchers.IO) { store.markSynced(7, null, 1) }
        held.reached.await()
        store.write(7, null, null, null, "second", null, localRevision = 2)
        held.open.complete(Unit)
        synced.await()
        store.flush()
        // The cached body must be the later edit, not the one the sync step marked.
        assertEquals("second", store.peek(7)?.content)
        // A new entry's token bound to its real id.
        held = HeldDao()
        store = store(held)
        // No id yet, only the client token t8.
        store.write(null, "t8", null, null, "first", null, localRevision = 1)
        store.flush()
        val bound = async(Dispatchers.IO) { store.bindRealId("t8", 8) }
        held.reached.await()
        store.write(null, "t8", null, null, "second", null, localRevision = 2)
        held.open.complete(Unit)
        bound.await()
        store.flush()
        // After binding, the body is found under id 8 with its token and is still the second edit.
        assertEquals("second", store.peek(8, "t8")?.content)
    }

    @Test
    fun draftsWithAPlaceholderIdAreKeptApartByTheirTokens() = runBlocking {
        val store = store(dao)
        // Both drafts use id 0, so only their distinct tokens keep them as two pending rows.
        store.write(0, "a", null, null, "draft a", null, localRevision = 1)
        store.write(0, "b", null, null, "draft b", null, localRevision = 1)
        assertEquals(listOf("draft a", "draft b"), store.pending().map { it.content }.sorted())
    }
}
