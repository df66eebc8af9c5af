/*
 * Keeps every argument of one diary write screen call so that restartDiaryWriteScreen can run that
 * call again later. As a Function2 over a Composer and an Int, it can be handed to code that
 * reruns a composable with a fresh Composer and changed flags. Each field is copied straight
 * through on every invoke, including the four Int values mask to mask3. No field is changed after
 * construction.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.TextUnit
import com.torsabex.emonote.feature.mirror.MirrorViewModel

/**
 * Fields hold the values from when this object was built, so a rerun replays those values and not
 * any newer ones.
 */
class DiaryWriteScreenRecomposer(
private val folderId: Long?, private val diaryId: Long?, private val initialTitle: String, private val initialContentRich: String?, private val initialContent: String, private val mirrorEnabled: Boolean, private val mirrorUsed: Boolean, private val mirrorReport: String?, private val hiding: Boolean, private val onBack: () -> Unit, private val onValueChange: (String) -> Unit, private val content: @Composable () -> Unit, private val onAction: (String, String, String, String, String) -> Unit, private val onDone: (String, String) -> Unit, private val onNext: (String) -> Unit, private val hint: String, private val spacing: TextUnit, private val showHeader: Boolean, private val startSp: TextUnit, private val endSp: TextUnit, private val viewModel: DiaryWriteViewModel, private val mirrorViewModel: MirrorViewModel, private val mask: Int, private val mask1: Int, private val mask2: Int, private val mask3: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The changed flags come from the caller for each rerun and are not stored.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Argument order must match the parameter list of restartDiaryWriteScreen; composer and
        // changed always go last, after the four masks.
        restartDiaryWriteScreen(this.folderId, this.diaryId, this.initialTitle, this.initialContentRich, this.initialContent, this.mirrorEnabled, this.mirrorUsed, this.mirrorReport, this.hiding, this.onBack, this.onValueChange, this.content, this.onAction, this.onDone, this.onNext, this.hint, this.spacing, this.showHeader, this.startSp, this.endSp, this.viewModel, this.mirrorViewModel, this.mask, this.mask1, this.mask2, this.mask3, composer, changed)
    }
}
