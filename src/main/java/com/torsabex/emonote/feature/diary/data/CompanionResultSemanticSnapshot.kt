/*
 * Builds a mirror semantic snapshot from a companion result, or returns null when the version or
 * the axes are missing.
 */
package com.torsabex.emonote.feature.diary.data

import com.torsabex.emonote.feature.diary.MirrorSemanticSnapshot

internal fun CompanionResult.semanticSnapshot(
    sourceText: String? = null,
): MirrorSemanticSnapshot? {
    val version = semanticVersion ?: return null
    val axes = semanticAxes?.takeIf { it.isNotEmpty() } ?: return null
    // Zero or negative versions are rejected just like a missing one.
    if (version <= 0L) return null
    return MirrorSemanticSnapshot(
        axes = axes,
        semanticVersion = version,
        effectiveChars = currentDiaryCharCount ?: 0,
        sourceText = sourceText,
    )
}
