package com.torsabex.emonote.feature.service

/** サービス本番フローの状態。 */
enum class FlowState {
    /**
     * Default value of CallState.flowState.
     */
    NONE,       // 初期状態
    WAITING,    // 待機中
    UNREACHED,  // 未到達
    READY,      // 準備完了
    CONNECTING, // 接続中
    IN_CALL,    // 通話中
    PAUSED,     // 一時停止中
    ENDED,      // 終了
}
