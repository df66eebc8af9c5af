/*
 * Holds a serializable membership snapshot whose timestamps are kept as strings, and turns those
 * timestamps into display text. The companion's parse tries each pattern in turn and returns the
 * first date that parses. daysAfterText, ymd and ymdHyphen all start with parse, so an empty or
 * unparseable timestamp gives "—" or null instead of throwing.
 */
package com.torsabex.emonote.feature.profile.data

import kotlinx.serialization.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

@Serializable
data class MembershipStatus(
    val tier: String,
    val lv: Int,
    val stackedStar: Boolean,
    val pendingMirror: Int,
    val vipGrantedCount: Int,
    val giftTier: String? = null,
    val giftStartAt: String? = null,
    val giftExpireAt: String? = null,
    val giftNextRefreshAt: String? = null,
    val giftActive: Boolean,
    val starMonthsLeft: Int? = null,
    val vipActive: Boolean,
    val vipStartAt: String? = null,
    val vipExpireAt: String? = null,
    val vipAutoRenew: Boolean,
    val nextRefreshAt: String? = null,
    val exploreValidDays: Int? = null,
    val starValidMonths: Int? = null,
    val explorePeriodDays: Int? = null,
    val starPeriodDays: Int? = null
) {
    /**
     * Any tier other than "vip" or "star", including unexpected values, falls through to the third
     * label.
     */
    val tierName: String
        get() = when (tier) {
            "vip" -> "尊享会员"
            "star" -> "星推会员"
            else -> "探索会员"
        }
    val lvText: String
        get() = "Lv$lv"

    companion object {
        /**
         * Order matters: DateFormat.parse(String) only needs a matching prefix, so the first
         * pattern that fits wins. A bare "2024-05-01" fails the first three and matches
         * "yyyy-MM-dd".
         */
        private val INPUT_FORMATS = listOf(
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        )

        fun parse(s: String?): Date? {
            if (s.isNullOrEmpty()) return null
            for (f in INPUT_FORMATS) {
                try {
                    // A failed pattern throws, and the catch moves on to the next one. Patterns
                    // without a zone are read in the default time zone.
                    return SimpleDateFormat(f, Locale.US).parse(s)
                } catch (e: Throwable) {}
            }
            return null
        }

        fun daysAfterText(s: String?, nowMillis: Long = System.currentTimeMillis()): String {
            val d = parse(s) ?: return "—"
            // Signed seconds until the timestamp.
            val diff = (d.time - nowMillis) / 1000.0
            return when {
                diff <= 0 -> "正在刷新"
                diff < 60 -> {
                    val sec = max(1, ceil(diff).toInt())
                    "${sec}秒后"
                }
                diff < 3600 -> {
                    // Rounds up, so 90 seconds gives ceil(1.5) = 2 minutes.
                    val min = ceil(diff / 60).toInt()
                    "${min}分钟后"
                }
                diff < 86400 -> {
                    val h = ceil(diff / 3600).toInt()
                    "${h}小时后"
                }
                else -> {
                    // 86,401 seconds rounds up to 2 days.
                    val days = ceil(diff / 86400).toInt()
                    "${days}天后"
                }
            }
        }

        fun ymd(s: String?): String? {
            val d = parse(s) ?: return null
            // Month and day are not zero-padded, for example "2024.5.1".
            return SimpleDateFormat("yyyy.M.d", Locale.US).format(d)
        }

        fun ymdHyphen(s: String?): String? {
            val d = parse(s) ?: return null
            return SimpleDateFormat("yyyy-M-d", Locale.US).format(d)
        }
    }
}
