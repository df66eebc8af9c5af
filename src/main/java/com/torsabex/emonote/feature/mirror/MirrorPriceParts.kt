package com.torsabex.emonote.feature.mirror

/** 魔镜套餐价格：拆分为货币符号与数字两部分。 */
data class MirrorPriceParts(
    val symbol: String,
    val amount: String,
)
