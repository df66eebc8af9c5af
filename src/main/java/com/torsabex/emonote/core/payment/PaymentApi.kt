/*
 * Declares Retrofit suspend endpoints to create, pay, poll and cancel orders and to fetch
 * products. Every reply comes wrapped in ApiEnvelope.
 */
package com.torsabex.emonote.core.payment

import com.torsabex.emonote.core.network.ApiEnvelope
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * 客户端 App 支付 API。
 */
interface PaymentApi {

    @POST("app/payment/orders")
    suspend fun createOrder(@Body body: CreateOrderBody): ApiEnvelope<AppOrder>

    /**
     * Posts a PayBody and returns the PrepayResult, the type PaymentLauncher.launch accepts.
     */
    @POST("app/payment/pay")
    suspend fun pay(@Body body: PayBody): ApiEnvelope<PrepayResult>

    /**
     * The orderNo argument fills the {orderNo} path segment.
     */
    @GET("app/payment/orders/{orderNo}")
    suspend fun orderStatus(@Path("orderNo") orderNo: String): ApiEnvelope<AppOrder>

    @GET("app/payment/service-product")
    suspend fun serviceProduct(): ApiEnvelope<MirrorProduct>

    @GET("app/payment/extend-product")
    suspend fun extendProduct(): ApiEnvelope<MirrorProduct>

    @GET("app/payment/mirror-products")
    suspend fun mirrorProducts(): ApiEnvelope<List<MirrorProduct>>

    /**
     * The data is Unit, so only the envelope reports the outcome.
     */
    @POST("app/payment/orders/{orderNo}/cancel")
    suspend fun cancelOrder(@Path("orderNo") orderNo: String): ApiEnvelope<Unit>
}
