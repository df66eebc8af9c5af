package com.torsabex.emonote.feature.onboarding

/**
 * FILL and BORDER are the only styles, and the enum is visible only in this file.
 */
private enum class OptionStyle { FILL, BORDER }
