/*
 * Captures every argument of one modal-content call and, when invoked, passes them to
 * renderModalContent in constructor order, followed by the given Composer and Int. The class can
 * therefore be handed over wherever a (Composer?, Int) -> Unit is expected.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Restart lambda that re-invokes the modal content with the captured arguments.
internal class RealNameModalContentRecomposer(
    private val icon: ImageVector,
    private val iconBg: Color,
    private val iconTint: Color,
    private val title: String,
    private val desc: String,
    private val primary: Color,
    private val primaryText: Color,
    private val onPrimary: () -> Unit,
    private val buttonText: String,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : (Composer?, Int) -> Unit {
    /**
     * The order of arguments must match the parameter order of renderModalContent, since the two
     * flag Ints sit next to composer and force.
     */
    override fun invoke(
        composer: Composer?,
        force: Int,
    ) {
        renderModalContent(
            icon,
            iconBg,
            iconTint,
            title,
            desc,
            primary,
            primaryText,
            onPrimary,
            buttonText,
            changedFlags,
            defaultFlags,
            composer,
            force,
        )
    }
}
