/*
 * Appends a guide suffix to the field's text for display only: three pulsing dots while thinking,
 * a secondary-coloured "..." plus the hint text for a hint, and nothing for None. The original
 * text is copied first, so its characters keep their positions. GuideOffsetMapping receives the
 * original length to map offsets across the appended tail.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.AppColor
import kotlin.math.sin

// 引导提示显示转换：
// - Thinking：在原文后追加 3 个跳动圆点，颜色/位移由 progress 错相控制
// - Hint：在原文后追加浅灰 ... + 提示文字
// - None：直接透传
class GuideVisualTransformation(
    private val guide: GuideUI,
    private val progress: Float, // 0..1
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val origLen = text.text.length
        val builder = AnnotatedString.Builder()
        builder.append(text)
        when (guide) {
            is GuideUI.Thinking -> {
                val dotSize = 11.sp
                val baseStyle = SpanStyle(fontSize = dotSize, baselineShift = BaselineShift(0f))
                for (i in 0 until 3) {
                    // Each dot lags by i*0.16/1.4 (about 0.114) of the cycle, and a negative
                    // result wraps by adding 1; for example, progress 0.05 gives dot 1 a phase of
                    // 0.936.
                    val phase = (progress - i * 0.16f / 1.4f).let { if (it < 0f) it + 1f else it }
                    // With phase in 0..1, sin(phase*π) rises from 0 to 1 at 0.5 and falls back to
                    // 0. That value drives alpha from 0.3 to 1.0 and a lift of up to 3/11 of the
                    // 11sp dot.
                    val yOffset = sin(phase * Math.PI.toFloat()).coerceAtLeast(0f)
                    builder.withStyle(
                        baseStyle.copy(
                            color = Color(0xFF888888).copy(alpha = 0.3f + 0.7f * yOffset),
                            baselineShift = BaselineShift(yOffset * 3f / 11f),
                        )
                    ) {
                        // Only the first dot carries a leading space, which separates the dots
                        // from the user's text.
                        append(if (i == 0) " •" else "•")
                    }
                }
            }
            is GuideUI.Hint -> {
                builder.withStyle(SpanStyle(color = AppColor.textSecondary)) {
                    append("..." + guide.text)
                }
            }
            GuideUI.None -> {}
        }
        val transformed = builder.toAnnotatedString()
        return TransformedText(transformed, GuideOffsetMapping(origLen))
    }
}
