/*
 * Process-wide mutable default archive phase, starting at NONE until reassigned.
 */
package com.torsabex.emonote.feature.profile.data

/** 默认展示的档案阶段，仅暂存于内存。 */
object ArchiveSettings {
    var defaultPhase: ArchivePhase = ArchivePhase.NONE
}
