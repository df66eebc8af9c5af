/*
 * Works out from the device's manufacturer and brand strings which vendor push channel applies.
 * The result's wireName is the value reported to the server. NONE covers every other device and
 * has an empty wire name.
 */
package com.torsabex.emonote.core.push

import android.os.Build

/**
 * 设备所属的厂商推送通道，按 [android.os.Build.MANUFACTURER]/[android.os.Build.BRAND]
 * 中的品牌名判定。没有对应厂商通道的设备归 [NONE]：不注册推送。
 */
enum class PushChannel(val wireName: String) {
    /** 华为 */
    HMS("hms"),
    /** 荣耀 */
    HONOR("honor"),
    /** 小米/红米/POCO */
    MIPUSH("mipush"),
    /** OPPO/realme/OnePlus */
    OPPO("oppo"),
    /** vivo/iQOO */
    VIVO("vivo"),
    /** 其它：无对应厂商通道，不注册 */
    NONE("");

    val isVendorChannel: Boolean get() = this != NONE

    companion object {
        /** 按 manufacturer / brand（不区分大小写，包含匹配）判定本机通道。 */
        fun detect(
            manufacturer: String = Build.MANUFACTURER,
            brand: String = Build.BRAND,
        ): PushChannel {
            val m = manufacturer.lowercase()
            val b = brand.lowercase()
            // A key hits if it appears in either lowercased string, so the order of the when
            // branches settles overlaps. For example, manufacturer "HUAWEI" with brand "HONOR"
            // hits "honor" first and gives HONOR.
            fun hit(vararg keys: String) = keys.any { k -> m.contains(k) || b.contains(k) }
            return when {
                // 须先于 huawei 匹配：manufacturer 或 brand 含 honor 即归 HONOR。
                hit("honor") -> HONOR
                hit("huawei") -> HMS
                hit("xiaomi", "redmi", "poco") -> MIPUSH
                hit("oppo", "realme", "oneplus") -> OPPO
                hit("vivo", "iqoo") -> VIVO
                else -> NONE
            }
        }
    }
}
