/*
 * Drives the mirror purchase screen through one MutableStateFlow of MirrorPurchaseUiState. load()
 * shows cached products, then refreshes them and the new-customer privilege. purchase() creates an
 * order, records it as pending, launches the WeChat or Alipay channel and resolves the result to
 * paid, cancelled or an error message. reconcile() settles the pending orders. A generation
 * counter, bumped on each user-id change after the first, is captured by every coroutine at start,
 * so results that arrive after an account switch are dropped instead of written into the new
 * account's state.
 */
package com.torsabex.emonote.feature.mirror

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.core.payment.LaunchResult
import com.torsabex.emonote.core.payment.MirrorProduct
import com.torsabex.emonote.core.payment.MirrorPurchaseFreshness
import com.torsabex.emonote.core.payment.PaymentRepository
import com.torsabex.emonote.feature.invite.data.InviteRepository
import com.torsabex.emonote.feature.service.ServicePayment
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

@HiltViewModel
class MirrorPurchaseViewModel @Inject constructor(
    private val payment: PaymentRepository,
    private val invite: InviteRepository,
    private val authStore: AuthStore,
) : ViewModel() {
    private val _ui = MutableStateFlow(MirrorPurchaseUiState())
    val ui: StateFlow<MirrorPurchaseUiState> = _ui.asStateFlow()
    /**
     * Incremented on each account switch; coroutines compare their captured copy with it before
     * writing to _ui.
     */
    private var accountGeneration: Long = 0L
    private var productsLoadJob: Job? = null
    private var purchaseJob: Job? = null

    init {
        viewModelScope.launch {
            // drop(1) skips the current user id that the flow replays on collection, so only real
            // switches reset anything; cancelling both jobs and replacing the whole state keeps a
            // running checkout or refresh from reaching the next account.
            authStore.userId.drop(1).collect {
                accountGeneration += 1
                productsLoadJob?.cancel()
                productsLoadJob = null
                purchaseJob?.cancel()
                purchaseJob = null
                _ui.value = MirrorPurchaseUiState()
            }
        }
    }

    /** Surfaces the cached prices instantly, then refreshes them in the
     * background. */
    fun load() {
        // A refresh that is still running is kept rather than restarted.
        if (productsLoadJob?.isActive == true) return
        val generation = accountGeneration
        val cached = payment.cachedMirrorProducts().orEmpty()
        // With an empty cache the previous list stays and the spinner shows; with a cache of, say,
        // two products they appear at once and loading is false.
        _ui.value = _ui.value.copy(
            products = cached.ifEmpty { _ui.value.products },
            loading = cached.isEmpty(),
            // Eligibility is re-fetched for this account below.
            privilege = null,
        )
        productsLoadJob = viewModelScope.launch {
            runCatching { payment.mirrorProducts() }
                .onSuccess {
                    if (generation == accountGeneration) {
                        _ui.value = _ui.value.copy(products = it, loading = false)
                    }
                }
                .onFailure {
                    if (generation == accountGeneration) {
                        // An error message is set only when no products are on screen, so a failed
                        // refresh over cached prices stays silent.
                        _ui.value = _ui.value.copy(
                            loading = false,
                            message = it.message.takeIf { _ui.value.products.isEmpty() },
                        )
                    }
                }
        }
        // Non-blocking (never gates the product cards). Any failure or
        // ineligibility simply leaves the privilege empty.
        viewModelScope.launch {
            val result = runCatching { invite.newCustomerPrivilege() }.getOrNull()
            if (generation == accountGeneration) {
                _ui.value = _ui.value.copy(
                    privilege = result?.takeIf { it.eligible },
                )
            }
        }
    }

    fun purchase(product: MirrorProduct, wechat: Boolean, onPaid: () -> Unit) {
        // Ignore a second tap while a checkout is already in progress.
        if (_ui.value.paying) return
        // paying is the tap guard for both purchase and reconcile.
        _ui.value = _ui.value.copy(paying = true, message = null)
        val channel = if (wechat) "wechat_app" else "alipay_app"
        val generation = accountGeneration
        // Captured before any suspension so pending records are cleared for the user who placed
        // the order, even if the account changes mid-flow.
        val ownerUserId = authStore.userId.value
        purchaseJob = viewModelScope.launch {
            val outcome = runCatching {
                val orderNo = payment.createMirrorOrder(product.productId).orderNo
                    ?: error("建单失败")
                // The order is recorded before the payment SDK is launched, so reconcile can still
                // find it if the result never comes back.
                payment.rememberPendingMirrorOrder(orderNo)
                val prepay = payment.pay(orderNo, channel)
                when (val launched = ServicePayment.launcher.launch(channel, prepay)) {
                    is LaunchResult.Launched -> pollPaid(orderNo).also { status ->
                        if (status == "paid") payment.clearPendingMirrorOrder(orderNo, ownerUserId)
                    }
                    is LaunchResult.Cancelled -> {
                        // A cancelled launch may still have been paid, so the server status
                        // decides; an unknown or unreachable status yields cancelled but keeps the
                        // pending record for a later reconcile.
                        val latest = runCatching { payment.orderStatus(orderNo) }.getOrNull()
                        when (latest?.status.orEmpty().lowercase()) {
                            "paid", "success", "succeeded" -> {
                                payment.clearPendingMirrorOrder(orderNo, ownerUserId)
                                "paid"
                            }
                            "cancelled", "canceled", "closed", "failed", "expired" -> {
                                payment.clearPendingMirrorOrder(orderNo, ownerUserId)
                                "cancelled"
                            }
                            else -> "cancelled"
                        }
                    }
                    is LaunchResult.Failed -> {
                        // The launch failed: close the order and drop its
                        // pending record before reporting the failure.
                        val closed = runCatching { payment.cancelOrder(orderNo) }.isSuccess
                        // If closing the order fails, its pending record is kept.
                        if (closed) payment.clearPendingMirrorOrder(orderNo, ownerUserId)
                        // error throws into getOrElse below, whose handling turns the reason into
                        // the outcome string.
                        error(launched.reason)
                    }
                }
            }.getOrElse { e ->
                when {
                    // Messages containing either fragment map to not_available and its fixed
                    // message; any other error text is shown as is, with a default when the
                    // message is null.
                    e.message?.contains("SDK 暂未接入") == true -> "not_available"
                    e.message?.contains("暂不可用") == true -> "not_available"
                    else -> e.message ?: "支付失败"
                }
            }
            // Stale results exit without touching paying, since the account reset already replaced
            // the whole state.
            if (generation != accountGeneration) return@launch
            _ui.value = _ui.value.copy(paying = false)
            when (outcome) {
                "paid" -> {
                    // Outcomes are plain strings: paid, cancelled, not_available, or a message to
                    // display, such as pollPaid's timeout text.
                    MirrorPurchaseFreshness.notifyFulfilled()
                    onPaid()
                }
                "cancelled" -> Unit
                "not_available" ->
                    _ui.value = _ui.value.copy(message = "微信/支付宝 SDK 暂未接入")
                else -> _ui.value = _ui.value.copy(message = outcome)
            }
        }
    }

    /** "Restore purchase": reconciles the pending mirror orders and reports
     * the outcome. */
    fun reconcile(onPaid: () -> Unit = {}) {
        if (_ui.value.paying) return
        val generation = accountGeneration
        viewModelScope.launch {
            // This check runs before paying is set, so with no pending orders only a message is
            // shown and the busy state never appears.
            if (payment.pendingMirrorOrders().isEmpty()) {
                _ui.value = _ui.value.copy(message = "暂无需要恢复的购买")
                return@launch
            }
            _ui.value = _ui.value.copy(paying = true, message = null)
            val report = runCatching { payment.reconcilePendingMirrorOrders() }.getOrElse {
                if (generation != accountGeneration) return@launch
                _ui.value = _ui.value.copy(paying = false, message = "恢复购买失败，请检查网络后重试")
                return@launch
            }
            if (generation != accountGeneration) return@launch
            when {
                // A recovered payment takes priority over orders still pending; for example, 1
                // recovered and 2 pending reports the purchase as restored and calls onPaid.
                report.recoveredPaidCount > 0 -> {
                    _ui.value = _ui.value.copy(paying = false, message = "购买已恢复")
                    MirrorPurchaseFreshness.notifyFulfilled()
                    onPaid()
                }
                report.stillPendingCount > 0 ->
                    _ui.value = _ui.value.copy(paying = false, message = "订单尚未完成支付")
                else -> _ui.value = _ui.value.copy(paying = false, message = "暂无需要恢复的购买")
            }
        }
    }

    private suspend fun pollPaid(orderNo: String): String {
        // Mock mode reports success without querying the server.
        if (ServicePayment.mockMode) return "paid"
        // The loop waits 2 seconds before each check, up to a 90-second deadline, so about 45
        // checks; a failed status request counts as not yet paid and polling continues.
        val deadline = System.currentTimeMillis() + 90_000L
        var i = 0
        while (System.currentTimeMillis() < deadline) {
            delay(2_000)
            val status = runCatching { payment.orderStatus(orderNo) }.getOrNull()?.status
            Log.i("ServicePayment", "mirror pollPaid[$i] status=$status")
            if (status?.lowercase() in setOf("paid", "success", "succeeded")) return "paid"
            i++
        }
        // A timeout returns a message rather than cancelled, so purchase displays it, and the
        // pending record stays in place.
        return "支付确认超时，请稍后在订单中查看"
    }
}
