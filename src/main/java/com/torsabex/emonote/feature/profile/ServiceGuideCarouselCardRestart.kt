package com.torsabex.emonote.feature.profile

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recompose callback that calls the guide card composable again with its captured arguments. */
internal class ServiceGuideCarouselCardRestart(
    private val card: GuideCard,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val visible: Boolean,
    private val offsetX: Float,
    private val maxOffset: Float,
    private val active: Boolean,
    private val onClick: () -> Unit,
    private val onLongClick: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onPageChange: (PageState) -> Unit,
    private val onStateChange: (PageState) -> Unit,
    private val modifier: Modifier,
    private val index: Int,
    private val count: Int,
    private val changed: Int,
): Function2<Composer?, Int, Unit> {
    /**
     * p1 is the composer and p2 is the update flags for this recomposition. Both are passed
     * through untouched after the captured arguments.
     */
    override fun invoke(
        p1: Composer?,
        p2: Int,
    ) {
        // The captured values, including changed, must stay in the card's parameter order. Changed
        // sits just before the composer, so a swapped pair of same-typed arguments would compile
        // but misbehave.
        ServiceGuideCarouselCard(
            card,
            selected,
            enabled,
            visible,
            offsetX,
            maxOffset,
            active,
            onClick,
            onLongClick,
            onDismiss,
            onPageChange,
            onStateChange,
            modifier,
            index,
            count,
            changed,
            p1,
            p2,
        )
    }
}
