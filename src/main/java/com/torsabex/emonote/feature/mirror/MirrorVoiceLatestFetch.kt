package com.torsabex.emonote.feature.mirror

import androidx.compose.runtime.State

/**
 * Adapts a latest-callback [State] into [MirrorVoicePlayer]'s fetch shape.
 *
 * [State.value] is read only when the latest lambda runs, not when this
 * wrapper is constructed.
 */
internal fun latestFetchLambda(
    latestFetch: State<suspend () -> MirrorAudioState>,
): suspend (Long) -> MirrorAudioState = { _ -> latestFetch.value() }
