package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Restart lambda that re-invokes the modal content with the captured arguments.
internal class RealNameModalContentRecomposer(
    private val icon: ImageVector,
    private val tint: Color,
    private val surface: Color,
    private val title: String,
    private val message: String,
    private val border: Color,
    private val textColor: Color,
    private val onClick: () -> Unit,
    private val actionLabel: String,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : (Composer?, Int) -> Unit {
    /**
     * Passes the captured arguments through unchanged, with the composer and force flags supplied
     * on each restart, so recomposition redraws the same content.
     */
    override fun invoke(
        composer: Composer?,
        force: Int,
    ) {
        renderModalContent(
            icon,
            tint,
            surface,
            title,
            message,
            border,
            textColor,
            onClick,
            actionLabel,
            changedFlags,
            defaultFlags,
            composer,
            force,
        )
    }
}
