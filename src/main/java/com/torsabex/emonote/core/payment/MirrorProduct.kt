package com.torsabex.emonote.core.payment

import kotlinx.serialization.Serializable

/**
 * 商品目录项（魔镜次数包 / 一对一服务 / 续时）。
 *
 * - [productId]：下单用的商品 id
 * - [skuKey]：套餐键，对应购买页的 PurchaseOption.skuKey
 * - [name] / [count]：套餐名与包含次数
 * - [price]：展示价文本（如 "￥19.9" 或 "19.90"），按 splitMirrorPrice 拆分
 * - [desc] / [recommended]：副文案与推荐标记
 */
@Serializable
data class MirrorProduct(
    val productId: Long,
    val skuKey: String? = null,
    val name: String? = null,
    val count: Int? = null,
    val price: String? = null,
    val desc: String? = null,
    val recommended: Boolean = false,
)
