package com.torsabex.emonote.feature.service

import kotlinx.coroutines.delay

internal suspend fun CallController.checkRtcAudioAfterDelay() {
    // 4초 후에도 오디오 준비 신호가 없으면 직접 확인한다
    delay(4_000)
    // Once the ready signal has fired, nothing more is done, so onRtcAudioReady is not run twice.
    if (rtcAudioReadyFired) return  // 이미 fire됨
    checkRemoteAudioReady()
    // After the direct check, readiness is forced only when still IN_CALL; an ended call is left
    // alone.
    if (!rtcAudioReadyFired && _state.value.phase == CallPhase.IN_CALL) {
        // 확인 후에도 준비되지 않았으면 통화 중일 때 준비 완료로 처리
        onRtcAudioReady()
    }
}
