package com.torsabex.emonote.designsystem

import androidx.compose.ui.graphics.Color

// 色彩 tokens
object AppColor {
    /**
     * hex takes 0xRRGGBB only; an alpha byte in the value would be dropped, so transparency goes
     * through opacity.
     */
    val background = hex(0xFAF8F5)              // #FAF8F5 暖白
    val surface = hex(0xFFFFFF)                 // #FFFFFF 纯白
    val textPrimary = hex(0x2B2A28)             // #2B2A28 炭灰
    val textSecondary = hex(0x8A857E)           // #8A857E
    val accent = hex(0xB7926A)                  // #B7926A
    val separator = hex(0xECE8E2)               // #ECE8E2 浅灰分隔
    val loginBackground = hex(0x1A1A1A)         // #1A1A1A 登录深底
    val wechatGreen = hex(0x07C160)             // #07C160 微信绿
    /**
     * Only this token is translucent: 0.2f gives about 51 of 255 alpha over the dark login
     * background.
     */
    val phoneButtonFill = hex(0xDBDBDB, 0.2f)   // #DBDBDB 20% 浅灰底
    val phoneButtonBorder = hex(0x6B6B6B)       // #6B6B6B
    val textOnDark = hex(0xD9D9D9)              // #D9D9D9 深底上的次文案
    val termsBase = hex(0x6B6B6B)               // 协议链接底色
}

// 0xRRGGBB -> Compose Color;opacity 为透明度(如 20% 的填充色)
fun hex(value: Long, opacity: Float = 1f): Color = Color(
    red = ((value shr 16) and 0xFF) / 255f,
    green = ((value shr 8) and 0xFF) / 255f,
    blue = (value and 0xFF) / 255f,
    alpha = opacity,
)

@JvmName("hexOf")
fun Long.hex(opacity: Float = 1f): Color = hex(this, opacity)
