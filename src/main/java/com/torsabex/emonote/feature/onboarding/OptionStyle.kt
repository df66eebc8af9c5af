package com.torsabex.emonote.feature.onboarding

/**
 * Picks how OptionCard marks the selected state: by fill colour or by border.
 * FILL and BORDER are the only styles.
 */
internal enum class OptionStyle {
    FILL,
    BORDER,
}
