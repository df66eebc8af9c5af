/*
 * Pairs an archive field key with its editor and fallback value.
 */
package com.torsabex.emonote.feature.profile.data

data class ArchiveFieldDef(
    val key: String,
    val editor: ArchiveFieldEditor,
    val defaultValue: String
)
