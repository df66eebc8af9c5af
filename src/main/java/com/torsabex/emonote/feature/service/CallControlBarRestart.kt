package com.torsabex.emonote.feature.service

import androidx.compose.runtime.Composer

/**
 * Holds every value the composable body needs, so that running it later with only a Composer and
 * flags can reproduce the same call.
 */
class CallControlBarRestart(
    val key: String,
    val onBack: Boolean,
    val onLogout: Boolean,
    val onClear: Boolean,
    val screen: Int,
    val onFiltersClick: Boolean,
    val note: String,
    val readableCount: String,
    val onDisplayModeChange: () -> Unit,
    val onResetCallDetailTarget: () -> Unit,
    val onDeleteSelectedNotes: () -> Unit,
    val hasContextMenu: () -> Unit,
    val changed: Int,
    val changed2: Int,
    val changed3: Int,
) : (Composer, Int) -> Unit {

    /**
     * Passes the stored arguments in declaration order, followed by the caller's composer and
     * flags. The three changed ints are forwarded as they are.
     */
    override fun invoke(composer: Composer, flags: Int) =
        restartCallControlBar(
            key,
            onBack,
            onLogout,
            onClear,
            screen,
            onFiltersClick,
            note,
            readableCount,
            onDisplayModeChange,
            onResetCallDetailTarget,
            onDeleteSelectedNotes,
            hasContextMenu,
            changed,
            changed2,
            changed3,
            composer,
            flags,
        )
}
