package com.torsabex.emonote.core.payment

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 魔镜购买到账信号：每次确认支付成功（含恢复购买）[notifyFulfilled] 加一，
 * 魔镜入口与额度视图观察 [fulfilled] 的变化后重新拉取额度。
 */
object MirrorPurchaseFreshness {
    private val _fulfilled = MutableStateFlow(0L)
    val fulfilled: StateFlow<Long> = _fulfilled.asStateFlow()

    fun notifyFulfilled() {
        _fulfilled.value += 1
    }
}
