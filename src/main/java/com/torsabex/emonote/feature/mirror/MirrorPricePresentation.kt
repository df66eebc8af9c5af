/*
 * Splits a price label at its first digit. The part before it becomes the symbol, or ￥ if that
 * part is empty, so " 12.5" gives ￥ and 12.5.
 */
package com.torsabex.emonote.feature.mirror

fun splitMirrorPrice(text: String): MirrorPriceParts {
    val trimmed = text.trim()
    val digitIndex = trimmed.indexOfFirst { it.isDigit() }
    if (digitIndex < 0) return MirrorPriceParts(trimmed.ifEmpty { "￥" }, "")
    val symbol = trimmed.substring(0, digitIndex).ifEmpty { "￥" }
    val amount = trimmed.substring(digitIndex)
    return MirrorPriceParts(symbol = symbol, amount = amount)
}
