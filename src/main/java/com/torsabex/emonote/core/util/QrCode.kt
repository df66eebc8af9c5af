/*
 * Builds invite links from the configured API base URL and renders any string as a QR code
 * ImageBitmap for Compose by copying ZXing's module matrix onto an Android bitmap one pixel at a
 * time.
 */
package com.torsabex.emonote.core.util

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.torsabex.emonote.BuildConfig

object QrCode {
    // 邀请链接:API 地址去掉结尾的 "/" 与 "/api" 后拼上口令
    fun inviteUrl(code: String): String {
        val host = BuildConfig.BASE_URL.removeSuffix("/").removeSuffix("/api")
        return "$host/$code"
    }

    // 本地生成二维码位图(ZXing)。失败返回 null
    fun bitmap(content: String, size: Int = 480): ImageBitmap? = runCatching {
        // Any exception from encoding or from creating the bitmap is caught by runCatching and
        // turned into null.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (x in 0 until size) {
            for (y in 0 until size) {
                // The matrix is read as [column, row], and true marks a dark module.
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        bitmap.asImageBitmap()
    }.getOrNull()
}
