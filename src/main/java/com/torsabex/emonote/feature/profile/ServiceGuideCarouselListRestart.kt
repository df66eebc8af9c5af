package com.torsabex.emonote.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recompose callback that calls the guide card list composable again with its captured arguments. */
internal class ServiceGuideCarouselListRestart(
    private val items: List<GuideCard>,
    private val spacing: Float,
    private val isVertical: Boolean,
    private val content: (Boolean, String) -> Unit,
    private val modifier: Modifier,
    private val keys: Set<String>,
    private val onIndexChange: (Float) -> Unit,
    private val count: Int,
    private val selectedIndex: Int,
): Function2<Composer?, Int, Unit> {
    /**
     * p1 and p2 come from the recomposer and go last, after the captured list arguments.
     */
    override fun invoke(
        p1: Composer?,
        p2: Int,
    ) {
        // The argument order must match the list composable exactly. Count and selectedIndex are
        // both Int, so swapping them would still compile.
        ServiceGuideCarouselList(
            items,
            spacing,
            isVertical,
            content,
            modifier,
            keys,
            onIndexChange,
            count,
            selectedIndex,
            p1,
            p2,
        )
    }
}
