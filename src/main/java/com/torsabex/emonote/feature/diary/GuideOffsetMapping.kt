/*
 * Both directions clamp to originalLen. With originalLen 5, offset 9 maps to 5 and offset 3 stays
 * 3.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.ui.text.input.OffsetMapping

/**
 * 导览文字的 [OffsetMapping]：偏移双向钳位到原文长度，光标不会进入附加的导览文字。
 */
internal class GuideOffsetMapping(private val originalLen: Int) : OffsetMapping {
    override fun originalToTransformed(offset: Int) = minOf(offset, originalLen)
    override fun transformedToOriginal(offset: Int) = minOf(offset, originalLen)
}
