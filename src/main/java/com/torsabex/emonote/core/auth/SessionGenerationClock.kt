package com.torsabex.emonote.core.auth

import java.util.concurrent.atomic.AtomicLong

/**
 * One synchronous generation authority for all signed-in session owners.  Each credential
 * mutation advances this clock atomically.
 */
@PublishedApi
internal object SessionGenerationClock {
    private val generation = AtomicLong(0)

    fun current(): Long = generation.get()

    /**
     * updateAndGet may rerun generationAfter under contention, so it must be side-effect free.
     * Returns the advanced value.
     */
    fun mutate(mutation: AuthSessionMutation): Long =
        generation.updateAndGet { generationAfter(it, mutation) }
}
