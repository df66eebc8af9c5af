/*
 * Runs a paid service or extension purchase from start to finish. It creates an order through the
 * payment repository, gets prepay data for the chosen channel, hands that data to the launcher,
 * then polls the backend until the order reads paid. Both public entry points go through
 * singleFlight, which lets one purchase run at a time using a shared atomic flag. They then go
 * through run, which turns every outcome into a ServicePaymentResult. paymentRepo, launcher and
 * mockMode are shared mutable settings to assign before purchasing.
 */
package com.torsabex.emonote.feature.service

import com.torsabex.emonote.core.payment.PaymentBiz
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** 服务付费渠道：apiCode 为后端 pay 接口的 channel 取值。 */
enum class ServicePaymentChannel(val apiCode: String) {
    WECHAT(PaymentBiz.CHANNEL_WECHAT),
    ALIPAY(PaymentBiz.CHANNEL_ALIPAY),
}

/** 服务付费结果。 */
enum class ServicePaymentResult { Success, Cancelled, Failed, NotConfigured }

object ServicePayment {

    var paymentRepo: com.torsabex.emonote.core.payment.PaymentRepository? = null
    var launcher: com.torsabex.emonote.core.payment.PaymentLauncher =
        com.torsabex.emonote.core.payment.StubPaymentLauncher()
    /** Mock 模式：拉起后直接视为成功。 */
    var mockMode: Boolean = false

    /** 防重入：避免已在支付流程中再起下单。 */
    private val purchaseInFlight = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * 发起服务付费单；拉起支付并轮询后端确认，返回最终结果。
     */
    suspend fun purchase(
        diaryId: Long,
        advisorId: Long,
        channel: ServicePaymentChannel,
    ): ServicePaymentResult {
        // The repository check comes before the lock, so an unconfigured call never sets
        // purchaseInFlight.
        val repo = paymentRepo ?: return ServicePaymentResult.NotConfigured
        return singleFlight {
            run(channel) {
                val product = repo.serviceProduct()
                repo.createServiceOrder(product.productId, diaryId, advisorId)
            }
        }
    }

    suspend fun purchaseExtend(
        sessionId: Long,
        channel: ServicePaymentChannel,
    ): ServicePaymentResult {
        val repo = paymentRepo ?: return ServicePaymentResult.NotConfigured
        return singleFlight {
            run(channel) {
                val product = repo.extendProduct()
                repo.createExtendOrder(product.productId, sessionId)
            }
        }
    }

    /** 同一时刻只放行一笔 purchase/purchaseExtend，拿不到锁直接返回 Cancelled（不弹第二单）。 */
    private suspend fun singleFlight(
        block: suspend () -> ServicePaymentResult,
    ): ServicePaymentResult {
        // If a purchase already holds the flag, the CAS fails and the second caller gets Cancelled
        // at once, without creating an order.
        if (!purchaseInFlight.compareAndSet(false, true)) {
            return ServicePaymentResult.Cancelled
        }
        // The finally block releases the flag after success, an exception or coroutine
        // cancellation, so later purchases are not blocked forever.
        return try { block() } finally { purchaseInFlight.set(false) }
    }

    private suspend fun run(
        channel: ServicePaymentChannel,
        makeOrder: suspend () -> com.torsabex.emonote.core.payment.AppOrder,
    ): ServicePaymentResult {
        val repo = paymentRepo ?: return ServicePaymentResult.NotConfigured
        var orderNo: String? = null
        return try {
            val order = makeOrder()
            // With no order number there is nothing to cancel, so this returns Failed directly.
            orderNo = order.orderNo ?: return ServicePaymentResult.Failed
            val prepay = repo.pay(orderNo, channel.apiCode)
            when (launcher.launch(channel.apiCode, prepay)) {
                com.torsabex.emonote.core.payment.LaunchResult.Launched -> pollPaid(orderNo)
                com.torsabex.emonote.core.payment.LaunchResult.Cancelled -> {
                    // 用户关闭了收银台：先确认订单状态，已支付则不取消；
                    // 否则尝试取消订单。
                    val status = runCatching {
                        repo.orderStatus(orderNo)
                    }.getOrNull()?.status
                    // If the user closed the checkout but payment still went through, the order is
                    // not cancelled.
                    if (status == "paid") {
                        ServicePaymentResult.Success
                    } else {
                        runCatching { repo.cancelOrder(orderNo) }
                        ServicePaymentResult.Cancelled
                    }
                }
                is com.torsabex.emonote.core.payment.LaunchResult.Failed -> {
                    runCatching { repo.cancelOrder(orderNo) }
                    // A launcher failure is reported as NotConfigured rather than Failed.
                    ServicePaymentResult.NotConfigured
                }
            }
        } catch (e: com.torsabex.emonote.core.payment.PaymentNotConfigured) {
            // 未配置支付：若已有订单号则尝试取消。
            orderNo?.let { runCatching { repo.cancelOrder(it) } }
            ServicePaymentResult.NotConfigured
        } catch (e: CancellationException) {
            // This rethrows cancellation so the coroutine stops. The general Exception catch below
            // would otherwise map it to Failed and cancel the order.
            throw e
        } catch (e: Exception) {
            // 其他失败：若已有订单号则尝试取消。
            if (orderNo != null) runCatching { repo.cancelOrder(orderNo) }
            ServicePaymentResult.Failed
        }
    }

    /** 每 1s 轮询一次订单状态，最多 attempts 次；Mock 模式直接成功。 */
    private suspend fun pollPaid(orderNo: String, attempts: Int = 20): ServicePaymentResult {
        if (mockMode) return ServicePaymentResult.Success
        val repo = paymentRepo ?: return ServicePaymentResult.NotConfigured
        // With the default of 20 attempts and a 1 s delay, this gives up after about 20 seconds. A
        // status error counts as not yet paid.
        repeat(attempts) {
            val order = runCatching { repo.orderStatus(orderNo) }.getOrNull()
            android.util.Log.i("ServicePayment", "pollPaid[$it] status=${order?.status}")
            if (order?.status == "paid") return ServicePaymentResult.Success
            delay(1_000)
        }
        // When the timeout is reached, the order is left as is and not cancelled.
        return ServicePaymentResult.Failed
    }
}
