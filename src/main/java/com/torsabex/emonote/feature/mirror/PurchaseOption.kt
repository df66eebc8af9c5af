/*
 * Groups one purchase choice's sku key, display texts and fallback price; recommended defaults to
 * false.
 */
package com.torsabex.emonote.feature.mirror

internal data class PurchaseOption(
    val skuKey: String,
    val title: String,
    val countText: String,
    val priceFallback: String,
    val desc: String,
    val recommended: Boolean = false
)
