/*
 * Wraps the payment API for products, order creation, payment, status and cancellation, and keeps
 * two entries in LocalCache: the last non-empty mirror product list and a list of pending mirror
 * order numbers. Order numbers are added with rememberPendingMirrorOrder and removed either
 * directly or by reconcilePendingMirrorOrders, which fetches each order's status and drops paid or
 * terminal ones. The @Synchronized methods serialize read-modify-write of the pending list on this
 * instance. Removals check the current user id against an expected one, so a pass started under
 * one account clears nothing after the account changes.
 */
package com.torsabex.emonote.core.payment

import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.core.network.apiCall
import com.torsabex.emonote.core.network.apiCallUnit
import com.torsabex.emonote.core.storage.LocalCache
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 订单与支付：产品目录 + 下单 + 拉起支付 + 订单状态。产品目录加载成功后落盘，
 * 可通过 [cachedMirrorProducts] 读取。
 */
@Singleton
class PaymentRepository @Inject constructor(
    private val api: PaymentApi,
    private val cache: LocalCache,
    private val authStore: AuthStore,
) {
    private val pendingReconcileMutex = Mutex()

    suspend fun mirrorProducts(): List<MirrorProduct> {
        val list = apiCall { api.mirrorProducts() }
        // An empty response leaves the previous cache untouched, so cachedMirrorProducts keeps
        // returning the last non-empty list.
        if (list.isNotEmpty()) {
            cache.putRaw(K_MIRROR_PRODUCTS,
                cache.jsonInstance.encodeToString(
                    ListSerializer(MirrorProduct.serializer()), list))
        }
        return list
    }

    suspend fun serviceProduct(): MirrorProduct = apiCall { api.serviceProduct() }

    suspend fun extendProduct(): MirrorProduct = apiCall { api.extendProduct() }

    suspend fun createMirrorOrder(productId: Long): AppOrder =
        apiCall { api.createOrder(CreateOrderBody(bizType = "mirror_bundle", productId = productId)) }

    suspend fun createServiceOrder(productId: Long, diaryId: Long, customerServiceId: Long): AppOrder =
        apiCall {
            api.createOrder(
                CreateOrderBody("one_on_one", productId, diaryId, customerServiceId),
            )
        }

    suspend fun createExtendOrder(productId: Long, sessionId: Long): AppOrder =
        apiCall {
            api.createOrder(
                CreateOrderBody("one_on_one_extend", productId, conversationSessionId = sessionId),
            )
        }

    /**
     * The platform sent with every payment request is fixed to "android".
     */
    suspend fun pay(orderNo: String, channel: String): PrepayResult =
        apiCall { api.pay(PayBody(orderNo = orderNo, channel = channel, platform = "android")) }

    suspend fun orderStatus(orderNo: String): AppOrder = apiCall { api.orderStatus(orderNo) }

    suspend fun cancelOrder(orderNo: String) { apiCallUnit { api.cancelOrder(orderNo) } }

    @Synchronized
    fun rememberPendingMirrorOrder(orderNo: String) {
        if (orderNo.isBlank()) return
        // Appends and de-duplicates while keeping first-seen order, so ["A"] plus "B" gives
        // ["A","B"], and ["A"] plus "A" stays ["A"].
        val list = (pendingMirrorOrders() + orderNo).distinct()
        cache.putRaw(K_PENDING_MIRROR_ORDER, cache.jsonInstance.encodeToString(ListSerializer(String.serializer()), list))
    }

    /** 读取待对账订单列表；列表解析失败时按单个订单号字符串的旧格式兼容读取。 */
    @Synchronized
    fun pendingMirrorOrders(): List<String> =
        cache.rawString(K_PENDING_MIRROR_ORDER)
            ?.let { runCatching { cache.jsonInstance.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull() }
            ?: cache.rawString(K_PENDING_MIRROR_ORDER)
                ?.let { raw -> runCatching { cache.jsonInstance.decodeFromString(String.serializer(), raw) }.getOrNull()?.takeIf { it.isNotBlank() }?.let(::listOf) }
            ?: emptyList()

    @Synchronized
    fun clearPendingMirrorOrder(orderNo: String, expectedUserId: Long? = authStore.userId.value) {
        if (authStore.userId.value != expectedUserId) return
        val list = pendingMirrorOrders().filterNot { it == orderNo }
        if (list.isEmpty()) {
            // The key is removed rather than left holding an empty list.
            cache.remove(K_PENDING_MIRROR_ORDER)
        } else {
            cache.putRaw(K_PENDING_MIRROR_ORDER, cache.jsonInstance.encodeToString(ListSerializer(String.serializer()), list))
        }
    }

    suspend fun reconcilePendingMirrorOrders(): PendingMirrorReconcileResult = pendingReconcileMutex.withLock {
        val expectedUserId = authStore.userId.value
        var paid = 0
        var unresolved = 0
        val pending = pendingMirrorOrders()
        for (orderNo in pending) {
            // The user id is checked again after the status request, because the request suspends
            // and the user can change while it runs. Orders skipped this way count as unresolved.
            if (authStore.userId.value != expectedUserId) { unresolved++; continue }
            // A failed request gives a null order and an empty status, which lands in the
            // unresolved branch. Lowercasing lets "PAID" match "paid".
            val order = runCatching { orderStatus(orderNo) }.getOrNull()
            val status = order?.status.orEmpty().lowercase()
            if (authStore.userId.value != expectedUserId) { unresolved++; continue }
            when {
                status in PAID_STATUSES -> {
                    clearPendingMirrorOrder(orderNo, expectedUserId)
                    paid++
                }
                // Terminal orders are cleared but not counted. Example: three pending orders with
                // one paid, one expired and one failed lookup give (3, 1, 1).
                status in TERMINAL_STATUSES -> clearPendingMirrorOrder(orderNo, expectedUserId)
                else -> unresolved++
            }
        }
        PendingMirrorReconcileResult(pending.size, paid, unresolved)
    }

    /** 仅读缓存的产品列表，由 [mirrorProducts] 刷新。 */
    fun cachedMirrorProducts(): List<MirrorProduct>? =
        cache.rawString(K_MIRROR_PRODUCTS)?.let {
            // Decoding with a nullable serializer makes a stored JSON null return null. Malformed
            // data also returns null.
            runCatching {
                cache.jsonInstance.decodeFromString(
                    ListSerializer(MirrorProduct.serializer()).nullable, it)
            }.getOrNull()
        }

    private companion object {
        const val K_MIRROR_PRODUCTS = "payment.mirrorProducts"
        const val K_PENDING_MIRROR_ORDER = "payment.pendingMirrorOrder"
        val PAID_STATUSES = setOf("paid", "success", "succeeded")
        val TERMINAL_STATUSES = setOf("cancelled", "canceled", "closed", "failed", "expired")
    }
}
