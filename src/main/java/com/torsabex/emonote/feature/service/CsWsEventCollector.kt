package com.torsabex.emonote.feature.service

import com.torsabex.emonote.feature.service.data.CsWsEvent
import kotlinx.coroutines.flow.FlowCollector

/** WS 이벤트 수집기 */
 class CsWsEventCollector(
    private val controller: CallController,
) : FlowCollector<CsWsEvent> {
    /**
     * Only QueueStatus is ignored; every other event updates controller state or calls into the
     * controller.
     */
    override suspend fun emit(event: CsWsEvent) {

        when (event) {
            is CsWsEvent.ServiceStatus -> controller.applyService(event.vo)
            is CsWsEvent.CallStatus -> controller.applyCall(event.vo)
            is CsWsEvent.QueueStatus -> { /* 큐 상태는 여기서 처리하지 않음 */
            }
            CsWsEvent.AgentReady -> {
                // The flag is set first and flowState is recomputed from that updated copy, so the
                // derived flow state never lags behind advisorReady; the same pattern is used for
                // every state change here.
                controller._state.value = controller._state.value.copy(advisorReady = true)
                    .let { s -> s.copy(flowState = controller.computeFlowState(s)) }
            }
            CsWsEvent.ReserveExpired -> {
                controller._state.value = controller._state.value.copy(advisorReady = false, reserveExpired = true)
                    .let { s -> s.copy(flowState = controller.computeFlowState(s)) }
            }
            // Each new connection triggers a status resync, so anything missed while disconnected
            // is picked up.
            CsWsEvent.Connected -> controller.resyncStatus()
            is CsWsEvent.ServiceEnded -> if (controller._state.value.phase != CallPhase.ENDED) controller.end()
            is CsWsEvent.ExtendCard -> if (
                controller._state.value.phase == CallPhase.IN_CALL &&
                !controller._state.value.showExtendSheet
            ) {
                // The extend card only appears during IN_CALL and never while the extend sheet is
                // already open, so the two cannot overlap.
                controller._state.value = controller._state.value.copy(showExtendSheet = true)
                    .let { s -> s.copy(flowState = controller.computeFlowState(s)) }
            }
        }
    }
}
