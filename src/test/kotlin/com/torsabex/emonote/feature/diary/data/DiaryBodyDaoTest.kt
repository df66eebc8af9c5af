package com.torsabex.emonote.feature.diary.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.torsabex.emonote.EmoNoteTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(EmoNoteTestRunner::class)
class DiaryBodyDaoTest {

    /**
     * The database the app's module builds, on Robolectric's application.
     */
    private val dao = DiaryBodyDatabaseModule.provideDiaryBodyDatabase(RuntimeEnvironment.getApplication()).diaryBodyDao()

    /**
     * Every body shares owner, storage key and diary id, so each upsert competes for the same
     * entry.
     */
    private fun body(content: String, revision: Long) = DiaryBodyEntity(
        ownerKey = "u1", storageKey = "id:7", diaryId = 7, content = content,
        localRevision = revision, syncedRevision = 0, updatedAt = 0,
    )

    @Test
    fun anOlderRevisionNeverOverwritesANewerBody() = runBlocking {
        dao.upsertNewest(body("second", revision = 2))
        // Revision 1 arrives after 2 and must be ignored; revision 3 then replaces 2.
        dao.upsertNewest(body("first", revision = 1))
        assertEquals("second", dao.findByDiaryId("u1", 7)?.content)
        dao.upsertNewest(body("third", revision = 3))
        assertEquals("third", dao.findByDiaryId("u1", 7)?.content)
    }
}
