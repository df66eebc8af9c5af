/*
 * Keeps one diary body row per owner and diary, found by server id when known and otherwise by
 * client token, so that an older local revision never overwrites a newer one. The transactional
 * methods read, merge with the revision helpers, delete and reinsert, all as one step.
 */
package com.torsabex.emonote.feature.diary.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class DiaryBodyDao {

    @Query("SELECT * FROM diary_bodies WHERE ownerKey = :ownerKey AND diaryId = :diaryId LIMIT 1")
    abstract suspend fun findByDiaryId(ownerKey: String, diaryId: Long): DiaryBodyEntity?

    @Query("SELECT * FROM diary_bodies WHERE ownerKey = :ownerKey AND clientToken = :clientToken LIMIT 1")
    abstract suspend fun findByClientToken(ownerKey: String, clientToken: String): DiaryBodyEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(entity: DiaryBodyEntity)

    @Transaction
    open suspend fun upsertNewest(incoming: DiaryBodyEntity) {
        // The server id lookup comes first; the token is tried only when the id is absent or
        // matches no row.
        var current = incoming.diaryId?.let { findByDiaryId(incoming.ownerKey, it) }
        if (current == null && incoming.clientToken != null) {
            current = findByClientToken(incoming.ownerKey, incoming.clientToken)
        }
        // An older incoming revision is dropped, but an equal one still replaces the stored row.
        if (current != null && incoming.localRevision < current.localRevision) return
        // 找到的旧行 storageKey 与传入行不同时，先在同一事务内删掉旧行，再写入合并结果，避免留下两行。
        if (current != null && current.storageKey != incoming.storageKey) {
            deleteByStorageKey(current.ownerKey, current.storageKey)
        }
        // Older incoming rows have already returned, so the merge always takes the incoming row
        // and keeps the larger syncedRevision.
        insert(current?.mergeIncoming(incoming) ?: incoming)
    }

    @Transaction
    open suspend fun raiseRevision(
        ownerKey: String,
        diaryId: Long?,
        clientToken: String?,
        minimumRevision: Long,
    ): DiaryBodyEntity? {
        val current = diaryId?.let { findByDiaryId(ownerKey, it) }
            ?: clientToken?.let { findByClientToken(ownerKey, it) }
        // Returns null and writes nothing when neither key finds a row.
        return current?.raisedTo(minimumRevision)?.also { insert(it) }
    }

    @Transaction
    open suspend fun bindRealId(
        ownerKey: String,
        clientToken: String,
        diaryId: Long,
    ): DiaryBodyEntity? {
        val temporary = findByClientToken(ownerKey, clientToken)
            ?: return findByDiaryId(ownerKey, diaryId)
        val realRow = findByDiaryId(ownerKey, diaryId)
        // The id row wins only if it is strictly newer, e.g. revision 3 against 5; at equal
        // revisions the token row is kept.
        val source = if (realRow != null && temporary.localRevision < realRow.localRevision) realRow else temporary
        // Removes both the token row and the id row, so that a single row keyed as e.g. "id:42"
        // remains.
        delete(ownerKey, diaryId, clientToken)
        var bound = source.copy(
            storageKey = "id:$diaryId",
            diaryId = diaryId,
            clientToken = clientToken,
            syncedRevision = maxOf(temporary.syncedRevision, realRow?.syncedRevision ?: 0L),
        )
        insert(bound)
        return bound
    }

    /**
     * Rows edited past the confirmed revision stay pending; a null id or token matches nothing in
     * SQL.
     */
    @Query(
        "UPDATE diary_bodies SET syncedRevision = :revision, dirtyOperation = NULL " +
            "WHERE ownerKey = :ownerKey AND (diaryId = :diaryId OR clientToken = :clientToken) " +
            "AND localRevision <= :revision",
    )
    abstract suspend fun markSynced(ownerKey: String, diaryId: Long?, clientToken: String?, revision: Long)

    @Query("DELETE FROM diary_bodies WHERE ownerKey = :ownerKey AND (diaryId = :diaryId OR clientToken = :clientToken)")
    abstract suspend fun delete(ownerKey: String, diaryId: Long?, clientToken: String?)

    /** 按行标识删除，供 upsertNewest 在事务内清掉被并入新行的旧行。 */
    @Query("DELETE FROM diary_bodies WHERE ownerKey = :ownerKey AND storageKey = :storageKey")
    abstract suspend fun deleteByStorageKey(ownerKey: String, storageKey: String)

    @Query("SELECT * FROM diary_bodies WHERE ownerKey = :ownerKey AND dirtyOperation IS NOT NULL")
    abstract suspend fun pending(ownerKey: String): List<DiaryBodyEntity>
}
