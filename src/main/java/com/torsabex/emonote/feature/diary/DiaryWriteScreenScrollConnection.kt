/*
 * Watches user-driven vertical nested scroll on the diary write screen to hide or show a header,
 * and never consumes any delta. onPreScroll keeps a signed running total of drag distance in
 * scrollAcc: it hides the header once upward travel passes the threshold, and shows it after
 * enough downward travel or a pull-down at the top. onPostScroll also shows the header when a
 * single leftover downward delta passes the threshold. All state lives in MutableState holders
 * owned by the caller, so composables reading them react to these writes. Every show path waits
 * until the wall clock reaches headerSuppressUntil.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * `DiaryWriteScreen` 的嵌套滚动处理。
 *
 * 1. 上滑累积超过 [scrollThresholdPx] 时隐藏头部。
 * 2. 恢复头部须满足当前时间已到 [headerSuppressUntil]。
 * 3. 贴顶下拉 → 恢复头部（TopSpacer 展开）。
 * 4. 上滑隐藏头部时若内容不可滚动（`scroll.maxValue <= 0`），置 [pendingBounceBack]。
 * 5. 始终 `return Offset.Zero`：只观察滚动，不消费。
 */
internal class DiaryWriteScreenScrollConnection(
    private val scroll: ScrollState,
    private val scrollThresholdPx: Float,

    private val headerVisible: MutableState<Boolean>,
    private val headerSuppressUntil: MutableState<Long>,

    private val topSpacerCollapsed: MutableState<Boolean>,

    private val scrollAcc: MutableState<Float>,
    private val pendingBounceBack: MutableState<Boolean>,
) : NestedScrollConnection {

    /**
     * These accessors read and write the caller's shared state holders directly; this class keeps
     * no state of its own.
     */
    private fun readHeaderVisible(): Boolean = headerVisible.value
    private fun readHeaderSuppressUntil(): Long = headerSuppressUntil.value
    private fun readScrollAcc(): Float = scrollAcc.value
    private fun writeHeaderVisible(value: Boolean) { headerVisible.value = value }
    private fun writeTopSpacerCollapsed(value: Boolean) { topSpacerCollapsed.value = value }
    private fun writeScrollAcc(value: Float) { scrollAcc.value = value }
    private fun writePendingBounceBack(value: Boolean) { pendingBounceBack.value = value }

    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // Any source other than direct user input, such as a fling, returns without touching
        // state.
        if (source != NestedScrollSource.UserInput) return Offset.Zero

        val dy = available.y
        val now = System.currentTimeMillis()
        // Pulling down with scroll.value <= 0 shows the header at once, with no accumulated
        // distance needed.
        if (dy > 0f && !readHeaderVisible() && scroll.value <= 0 &&
            now >= readHeaderSuppressUntil()) {
            // 贴顶下拉：立即恢复头部并清零累积
            writeHeaderVisible(true)
            writeTopSpacerCollapsed(false)
            writeScrollAcc(0f)
            writePendingBounceBack(false)
            return Offset.Zero
        }

        // 方向变化立即清零：残留的反向累积值会让阈值判断走错分支，
        // 清零后从当前方向重新累积。
        if ((readScrollAcc() > 0f && dy < 0f) || (readScrollAcc() < 0f && dy > 0f)) {
            writeScrollAcc(0f)
        }

        // Example with threshold 50: deltas -30 then -30 give -30, then -60, which is below -50,
        // so a visible header hides and the total resets.
        writeScrollAcc(readScrollAcc() + dy)
        if (readScrollAcc() < -scrollThresholdPx && readHeaderVisible()) {
            writeHeaderVisible(false)
            writeScrollAcc(0f)
            // 上滑隐藏时若列表没有可滚动距离（scroll.maxValue <= 0），置回弹标志
            if (scroll.maxValue <= 0) {
                writePendingBounceBack(true)
            }
        } else if (readScrollAcc() > scrollThresholdPx &&
            !readHeaderVisible() &&
            now >= readHeaderSuppressUntil()) {
            // While headerSuppressUntil is still ahead, the downward total keeps growing, so the
            // header shows on the first event after the deadline.
            writeHeaderVisible(true)
            writeTopSpacerCollapsed(false)
            writeScrollAcc(0f)
            // 恢复头部时一并释放回弹标志
            writePendingBounceBack(false)
        }
        return Offset.Zero
    }

    /**
     * 过度滚动唤回头部。
     *
     * `available.y` 超过 [scrollThresholdPx] 且头部隐藏、已过 [headerSuppressUntil]
     * → 恢复头部（TopSpacer 展开）。不扣 available，保留列表原生 overscroll。
     */
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        val now = System.currentTimeMillis()
        // Downward delta the child could not use is compared per event, without accumulation.
        if (available.y > scrollThresholdPx &&
            !readHeaderVisible() &&
            now >= readHeaderSuppressUntil()) {
            // 恢复头部（与 onPreScroll 的恢复分支一致）
            writeHeaderVisible(true)
            writeTopSpacerCollapsed(false)
            writeScrollAcc(0f)
            writePendingBounceBack(false)
        }
        // Leaving available unconsumed keeps the list's own overscroll effect.
        return Offset.Zero
    }
}
