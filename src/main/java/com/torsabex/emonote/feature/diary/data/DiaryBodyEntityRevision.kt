/*
 * Revision helpers that decide which of two diary body rows survives a write.
 */
package com.torsabex.emonote.feature.diary.data

fun DiaryBodyEntity.raisedTo(
    minimumRevision: Long,
    now: Long = System.currentTimeMillis(),
): DiaryBodyEntity = copy(
    localRevision = maxOf(localRevision, minimumRevision),
    updatedAt = now,
)

/**
 * 本地行修订较新时保留本地行；否则采用传入行，并保留两者中较大的已同步修订。
 */
fun DiaryBodyEntity.mergeIncoming(incoming: DiaryBodyEntity): DiaryBodyEntity =
    if (incoming.localRevision < localRevision) {
        this
    } else {
        // Equal revisions take the incoming row, and syncedRevision keeps the larger value, e.g. 4
        // and 6 give 6.
        incoming.copy(syncedRevision = maxOf(syncedRevision, incoming.syncedRevision))
    }
