/*
 * Validates and cleans nicknames of at most MAX_COUNT characters from the CJK range U+4E00–U+9FA5.
 */
package com.torsabex.emonote.feature.common

object NicknameRule {
    const val MAX_COUNT = 6
    val HINT: String = "用户名只能是${MAX_COUNT}个字以内的中文"
    private val CHINESE_REGEX = Regex("[\\u4e00-\\u9fa5]")

    /**
     * Drops every character outside the range, then truncates, so "ab你好" becomes "你好".
     */
    fun sanitize(s: String): String =
        CHINESE_REGEX.findAll(s).map { it.value }
            .joinToString(separator = "")
            .take(MAX_COUNT)

    fun isValid(s: String): Boolean {
        val t = s.trim()
        return t.isNotEmpty() && t.length <= MAX_COUNT && t.all { it in '\u4e00'..'\u9fa5' }
    }
}
