package com.torsabex.emonote.feature.profile

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recompose callback that calls the guide card composable again with its captured arguments. */
internal class ServiceGuideCarouselCardRestart(
    private val card: GuideCard,
    private val isFront: Boolean,
    private val isActive: Boolean,
    private val showBody: Boolean,
    private val heightDp: Float,
    private val scale: Float,
    private val hasBadge: Boolean,
    private val onClick: () -> Unit,
    private val onHeaderClick: () -> Unit,
    private val onDragStart: () -> Unit,
    private val onDragUpdate: (Any) -> Unit,
    private val onDragRelease: (Any) -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
): Function2<Composer?, Int, Unit> {
    /**
     * p1 is the composer and p2 is the update flags for this recomposition. Both are passed
     * through untouched after the captured arguments.
     */
    override fun invoke(
        p1: Composer?,
        p2: Int,
    ) {
        // The captured values, including default, must stay in the card's parameter order. Default
        // sits just before the composer, so a swapped pair of same-typed arguments would compile
        // but misbehave.
        ServiceGuideCarouselCard(
            card,
            isFront,
            isActive,
            showBody,
            heightDp,
            scale,
            hasBadge,
            onClick,
            onHeaderClick,
            onDragStart,
            onDragUpdate,
            onDragRelease,
            modifier,
            changed,
            changed1,
            default,
            p1,
            p2,
        )
    }
}
