package com.torsabex.emonote.feature.service

/**
 * 연장 결제를 실행하고 결과에 따라 상태를 갱신한 뒤 onResult 로 전달한다.
 * 성공 시 잔여 시간을 30분 늘리고 연장 카드를 닫는다.
 * Failed / NotConfigured 는 연장 카드만 닫고, Cancelled 는 상태를 바꾸지 않는다.
 */
internal suspend fun CallController.runExtendPurchase(
    sid: Long,
    channel: ServicePaymentChannel,
    onResult: (ServicePaymentResult) -> Unit,
) {
    val result = ServicePayment.purchaseExtend(sid, channel)
    // The purchasing flag is cleared before any branch runs, so Cancelled resets it too.
    extendPurchasing = false
    when (result) {
        ServicePaymentResult.Success -> {
            // 로컬 잔여 보정
            val s = _state.value
            _state.value = s.copy(
                remaining = s.remaining + 30 * 60,
                showExtendSheet = false,
            ).let { st -> st.copy(flowState = computeFlowState(st)) }
        }
        ServicePaymentResult.Failed,
        ServicePaymentResult.NotConfigured -> {
            _state.value = _state.value.copy(showExtendSheet = false)
                .let { st -> st.copy(flowState = computeFlowState(st)) }
        }
        ServicePaymentResult.Cancelled -> {}
    }
    // onResult is always called after the state update, whatever the result.
    onResult(result)
}
