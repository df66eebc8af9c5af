package com.torsabex.emonote.feature.mirror

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt entry point exposing [MirrorVoicePlayer] from the singleton component.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface MirrorVoicePlayerEntryPoint {
    /**
     * For callers outside Hilt injection that need the singleton player.
     */
    val mirrorVoicePlayer: MirrorVoicePlayer
}
