package com.torsabex.emonote.feature.diary

// 写作页导览的显示状态。
sealed interface GuideUI {
    /** 显示一条引导文案。 */
    data class Hint(
        val text: String,
    ) : GuideUI

    /** 不显示导览。 */
    object None : GuideUI

    /** 正在思考。 */
    object Thinking : GuideUI
}
