/*
 * Captures every argument of one DiaryDetailScreenContent call so that Compose can run that call
 * again when it recomposes. Each invoke replays the stored values in constructor order, followed
 * by the composer and the change mask it receives.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.torsabex.emonote.feature.diary.data.DiaryDTO

/**
 * All fields are read-only vals, so a replay uses the arguments captured at construction, not any
 * later values.
 */
class DiaryDetailScreenContentRecomposer(
    private val expanded: Boolean,
    private val diary: DiaryDTO,
    private val offsetX: Float,
    private val offsetY: Float,
    private val index: Int,
    private val selected: Boolean,
    private val alpha: Float,
    private val modifier: Modifier,
    private val title: String,
    private val tags: Set<*>?,
    private val images: Set<*>?,
    private val progress: Float,
    private val columns: Int,
    private val rows: Int,
    private val count: Int
) : Function2<Composer, Int, Unit> {
    /**
     * changed is the Compose change mask handed straight through, never altered here.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The order must match DiaryDetailScreenContent's parameters exactly; offsetX and offsetY,
        // and columns, rows and count, share types, so a swap would still compile.
        DiaryDetailScreenContent(
            expanded,
            diary,
            offsetX,
            offsetY,
            index,
            selected,
            alpha,
            modifier,
            title,
            tags,
            images,
            progress,
            columns,
            rows,
            count,
            composer,
            changed
        )
    }
}
