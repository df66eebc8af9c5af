/*
 * Holds semantic axes with a version, the effective character count and optional source text.
 */
package com.torsabex.emonote.feature.diary

import com.torsabex.emonote.feature.diary.data.SemanticAxis

internal data class MirrorSemanticSnapshot(
    val axes: List<SemanticAxis>,
    val semanticVersion: Long,
    val effectiveChars: Int,
    val sourceText: String? = null,
)
