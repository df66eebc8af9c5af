package com.torsabex.emonote.feature.diary.data

/**
 * Orders quota writes by ticket: a write whose ticket is older than the
 * last accepted one is rejected.
 */
class QuotaWriteSequencer {
    private val lock = Any()
    private var issued = 0L
    private var accepted = 0L

    /** Reserve the next write ticket. */
    fun ticket(): Long = synchronized(lock) { ++issued }

    /**
     * Run [block] unless a newer ticket has already been accepted.
     * Without a [ticket], a fresh one is issued for this write.
     */
    fun write(ticket: Long? = null, block: () -> Unit): Boolean = synchronized(lock) {
        // A freshly issued ticket is always the newest, so an untracked write is never rejected.
        val actual = ticket ?: ++issued
        // Strict less-than, so a write reusing the last accepted ticket still runs; only strictly
        // older tickets are rejected.
        if (actual < accepted) return false
        accepted = actual
        block()
        true
    }
}
