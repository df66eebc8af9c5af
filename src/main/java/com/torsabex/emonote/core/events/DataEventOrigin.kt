/*
 * Where a change came from; reconnect events get extra staleness gating.
 */
package com.torsabex.emonote.core.events

/**
 * 改动从哪里来。
 */
enum class DataEventOrigin {
    LOCAL,
    REMOTE,
    RECONNECT
}
