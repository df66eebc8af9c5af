package com.torsabex.emonote.feature.service

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.torsabex.emonote.designsystem.hex
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/** 구매 직전 흐름: 준비 팝업 → 미사용 이용권 확인 → 있으면 서비스 진입, 없으면 결제 채널 선택.
 *  결제 결과에 따라 서비스 진입 또는 실패 팝업만 처리한다. */
@Composable
fun ServicePurchaseFlow(
    isLoggedIn: Boolean,
    diaryId: Long?,
    advisorId: Long?,
    /** 미사용 이용권 보유 여부 확인. null이면 바로 채널 선택으로 넘어간다. */
    checkHasUnused: (suspend () -> Boolean)? = null,
    onEnterService: () -> Unit,
    onClose: () -> Unit,
) {
    // Without login or both ids, nothing is shown and neither onEnterService nor onClose is ever
    // called.
    if (!isLoggedIn || diaryId == null || advisorId == null) return

    var phase by remember { mutableStateOf(FlowPhase.PREP) }
    // 결제 진행 중 여부와 결제 실패 팝업 표시 여부.
    var purchasing by remember { mutableStateOf(false) }
    var purchaseFailed by remember { mutableStateOf(false) }
    // Confirm and close share this flag, so only the first of the two runs; a confirm followed by
    // a close cannot both advance the flow and end it.
    var prepResolved by remember { mutableStateOf(false) } // 준비 팝업의 확인/닫기 중복 처리 방지
    // Guards against double taps in the same frame, before the purchasing state recomposes. Keyed
    // on diaryId and advisorId, so a new target gets a fresh gate.
    val purchaseGate = remember(diaryId, advisorId) { AtomicBoolean(false) }
    val scope = rememberCoroutineScope()

    AnimatedVisibility(
        visible = phase == FlowPhase.PREP,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        ServicePrepPopup(
            onConfirm = {
                if (!prepResolved) {
                    prepResolved = true
                    phase = FlowPhase.CHECKING
                    scope.launch {
                        // 미사용 이용권이 있으면 바로 진입, 없거나 확인 함수가 없으면 채널 선택으로.
                        val hasUnused = checkHasUnused?.invoke() ?: false
                        // With no check function, hasUnused is false and the flow always goes to
                        // the channel picker.
                        if (hasUnused) onEnterService() else phase = FlowPhase.CHANNEL_PICKER
                    }
                }
            },
            onDismiss = {
                if (!prepResolved) {
                    prepResolved = true
                    onClose()
                }
            },
        )
    }

    AnimatedVisibility(
        visible = phase == FlowPhase.CHANNEL_PICKER,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        ChannelPickerSheet(
            payProcessing = purchasing,
            onPay = { channel ->
                // 연타 방지 — 결제가 진행 중이면 무시한다.
                if (purchaseGate.compareAndSet(false, true)) {
                    purchasing = true
                    scope.launch {
                        try {
                            val result = ServicePayment.purchase(diaryId, advisorId, channel)
                            purchasing = false
                            when (result) {
                                // 결제 성공 시에만 서비스로 진입.
                                ServicePaymentResult.Success -> {
                                    // Leaving CHANNEL_PICKER first hides the sheet before the host
                                    // reacts to entering the service.
                                    phase = FlowPhase.DONE
                                    onEnterService()
                                }
                                // 시트에 머물러 재시도 가능.
                                ServicePaymentResult.Cancelled -> Unit
                                // 실패 팝업 표시.
                                ServicePaymentResult.Failed -> { phase = FlowPhase.DONE; purchaseFailed = true }
                                // 결제 미설정도 실패로 처리.
                                ServicePaymentResult.NotConfigured -> { phase = FlowPhase.DONE; purchaseFailed = true }
                            }
                        } finally {
                            purchasing = false
                            // Reopens the gate on every exit path, including a thrown exception,
                            // so a later tap can start a new payment; without this the sheet would
                            // ignore all further taps.
                            purchaseGate.set(false)
                        }
                    }
                }
            },
            onClose = { if (!purchasing) onClose() },
        )
    }

    // 결제 실패 팝업 — 닫으면 흐름을 종료한다.
    if (purchaseFailed) {
        AlertDialog(
            onDismissRequest = {
                purchaseFailed = false
                onClose()
            },
            confirmButton = { TextButton(onClick = { purchaseFailed = false; onClose() }) { Text("확인") } },
            title = { Text("결제 실패") },
            text = { Text("결제 확인에 실패했습니다. 개시내역에서 현황을 확인해 주세요.") },
            containerColor = hex(0x6B6B6BL),
        )
    }
}
