/*
 * Playback source kind: nothing loaded, a segment playlist, or one full file.
 */
package com.torsabex.emonote.feature.mirror

enum class MirrorVoiceMode { NONE, SEGMENTS, FULL }
