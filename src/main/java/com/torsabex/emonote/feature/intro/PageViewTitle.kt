/*
 * Renders a carousel page title whose size bounds grow with the scale factor.
 */
package com.torsabex.emonote.feature.intro

import androidx.compose.runtime.Composable

/**
 * 起屏轮播单页标题：字号上下限按 [scale] 缩放后交给 [WindowTitleAutoSize]。
 */
@Composable
internal fun PageViewTitle(
    page: PageContent,
    scale: Float
) {
    // At scale 1.5, the title text may range from 21 to 30.
    WindowTitleAutoSize(
        title = page.winTitle,
        maxTextSize = 20 * scale,
        minTextSize = 14 * scale
    )
}
