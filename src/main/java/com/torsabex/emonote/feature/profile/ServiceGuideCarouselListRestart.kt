package com.torsabex.emonote.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recompose callback that calls the guide card list composable again with its captured arguments. */
internal class ServiceGuideCarouselListRestart(
    private val items: List<GuideCard>,
    private val topInset: Float,
    private val expanded: Boolean,
    private val onExpandedChange: (Boolean, String) -> Unit,
    private val modifier: Modifier,
    private val newKeys: Set<String>,
    private val onDragYChange: (Float) -> Unit,
    private val changed: Int,
    private val default: Int,
): Function2<Composer?, Int, Unit> {
    /**
     * p1 and p2 come from the recomposer and go last, after the captured list arguments.
     */
    override fun invoke(
        p1: Composer?,
        p2: Int,
    ) {
        // The argument order must match the list composable exactly. Changed and default are
        // both Int, so swapping them would still compile.
        ServiceGuideCarouselList(
            items,
            topInset,
            expanded,
            onExpandedChange,
            modifier,
            newKeys,
            onDragYChange,
            changed,
            default,
            p1,
            p2,
        )
    }
}
