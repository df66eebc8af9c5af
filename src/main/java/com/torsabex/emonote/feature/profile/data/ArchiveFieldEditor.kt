/*
 * Closed set of editors a field can use: free text, fixed choices, or a duration.
 */
package com.torsabex.emonote.feature.profile.data

sealed class ArchiveFieldEditor {
    data object Text : ArchiveFieldEditor()
    data class Options(val choices: List<String>) : ArchiveFieldEditor()
    data class Duration(val defaultDays: Int, val defaultUnit: TimeUnit) : ArchiveFieldEditor()
}
