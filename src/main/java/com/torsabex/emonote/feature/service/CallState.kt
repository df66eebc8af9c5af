package com.torsabex.emonote.feature.service

// 通話シートの状態。フェーズ・各種タイマー・通話操作フラグを保持する。
//
// タイマー（いずれも秒）:
//   remaining        — 通常残時間
//   elapsed          — 経過時間
//   pausedRemaining  — ポーズ残り
//   reserveRemaining — 予備枠残り

/** 通話フェーズ。 */
enum class CallPhase { NONE, CONNECTING, IN_CALL, PAUSED, ENDED }

data class CallState(
    val phase: CallPhase = CallPhase.NONE,

    /** アドバイザー準備完了フラグ。*/
    val advisorReady: Boolean = false,

    // minimized: true=最小化 / false=展開
    val minimized: Boolean = false,

    val remaining: Int = 1800,        // 通常残時間（秒）
    val elapsed:   Int = 0,           // 経過時間（秒）
    val pausedRemaining: Int = 180,   // ポーズ残り（秒）

    val reserveRemaining: Int = 1800, // 予備枠残り（秒）
    /** 予備枠を使い切ったか。*/
    val reserveExpired: Boolean = false,

    val muted: Boolean = false,
    val speaker: Boolean = false,
    val reconnecting: Boolean = false,
    val reconnectRemaining: Int = 0,

    val showExtendSheet: Boolean = false,
    val sessionError: String? = null,
    val rtcAudioReady: Boolean = false,
    /** 本番フローの状態。*/
    val flowState: FlowState = FlowState.NONE,
) {
    /** phase が NONE でなければ true。*/
    val active get() = phase != CallPhase.NONE
    /** advisorReady かつ phase が NONE のとき true（通話開始待ち）。*/
    val readyPending get() = advisorReady && phase == CallPhase.NONE

    /**
     * Minutes are not capped, so 6000 shows "100：00", and 125 shows "02：05". This and pausedClock
     * use a full-width colon, while clockUp uses an ASCII one.
     */
    val clock:       String get() = "%02d：%02d".format(remaining / 60, remaining % 60)
    /**
     * Counts up from elapsed. 75 seconds shows "01:15".
     */
    val clockUp:     String get() = "%02d:%02d".format(elapsed / 60, elapsed % 60)
    val pausedClock: String get() = "%02d：%02d".format(pausedRemaining / 60, pausedRemaining % 60)
}
