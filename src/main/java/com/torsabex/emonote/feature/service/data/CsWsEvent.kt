/*
 * Each kind of pushed WebSocket frame is one sealed case, so an exhaustive when must handle all
 * eight; payload-free signals are singletons.
 */
package com.torsabex.emonote.feature.service.data

/** WS 推送帧事件。 */
sealed interface CsWsEvent {
    object Connected : CsWsEvent
    data class ServiceStatus(val vo: ServiceStatusVO) : CsWsEvent
    object AgentReady : CsWsEvent
    data class CallStatus(val vo: CallSessionVO) : CsWsEvent
    data class QueueStatus(val vo: QueueStatusVO) : CsWsEvent
    data class ServiceEnded(val reason: String?) : CsWsEvent
    object ExtendCard : CsWsEvent
    object ReserveExpired : CsWsEvent
}
