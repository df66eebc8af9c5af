/*
 * Renders an advisor detail page: a scrolling list holding an intro section, the advisor header
 * and that advisor's reviews, with a fixed start button and a close button drawn over it. Reviews
 * come from the view model's state flow, which is loaded each time the screen starts or the
 * advisor id changes. Each review row shows a name, a five-star rating, the review text with
 * fallbacks, and a time label. The time label comes from parsing the review timestamp against
 * several formats and turning it into a relative day count or a calendar date.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleStartEffect
import com.torsabex.emonote.R
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.service.data.AdvisorVO
import com.torsabex.emonote.feature.service.data.ServiceReviewVO

/**
 * The parser tries these patterns in list order and keeps the first that succeeds. The date-only
 * pattern is last because it can only match a string that has no time part.
 */
private val reviewDateFormatters = listOf(
    java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
    java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
    java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"),
    java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"),
    java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"),
)

// ─────────────────────────────────────────────────────────────────────────────
// 入口
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun AdvisorDetailScreen(
    advisor: AdvisorVO,
    onBack: () -> Unit,
    onStart: () -> Unit,
    enabled: Boolean = false,
    listState: LazyListState = rememberLazyListState(),
    viewModel: AdvisorDetailViewModel = hiltViewModel(),
) {
    // 每次回到前台都重新拉取该顾问的评价
    LifecycleStartEffect(advisor.advisorId) {
        // LifecycleStartEffect runs this on every ON_START, so returning to the foreground
        // refetches, and it also restarts when advisorId changes. The stop block is empty because
        // there is nothing to undo.
        viewModel.load(advisor.advisorId)
        onStopOrDispose { }
    }
    // Collecting the flow here recomposes the review list whenever the view model publishes new
    // reviews.
    val reviews by viewModel.reviews.collectAsState()

    val pageBg = Color(0xFF1A1A1A)
    val lineColor = hex(0x6B6B6B)
    // remember keeps the same shared loader instance across recompositions, and its isPlaying flow
    // is collected just below.
    val loader = remember { ServiceIntroVideoLoader.shared }
    val isPlaying by loader.isPlaying.collectAsState()

    // Converts 226dp to pixels with the current density; at density 3 this gives 678f.
    val introPx = with(LocalDensity.current) { 226.dp.toPx() }

    Box(Modifier.fillMaxSize().background(pageBg)) {
        // The 120dp bottom padding lets the last review scroll clear of the start button, which
        // takes 50dp of height plus a 40dp bottom offset, 90dp in total.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 120.dp),
        ) {
            item {
                ServiceIntro(pageBg, introPx, loader, isPlaying)
            }
            item {
                // All reviews are placed inside this single lazy item, so they are composed
                // together with the header rather than one lazy item per review.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    AdvisorHeaderStack(advisor, lineColor)
                    reviews.forEach { review ->
                        ReviewRow(review)
                    }
                }
            }
        }
        // 底部开始服务按钮（enabled 为 false 时置灰不可点）
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 30.dp, end = 30.dp, bottom = 40.dp)
                .fillMaxWidth()
                .height(50.dp)
                .clip(CircleShape)
                .background(if (enabled) Color.White else hex(0x6B6B6B))
                .clickable(enabled = enabled) { onStart() },
            contentAlignment = Alignment.Center,
        ) {
            // The label colour follows enabled in the same way as the button background, so a
            // disabled button reads grey on grey.
            Text("开始服务", color = if (enabled) Color.Black else hex(0xB8B8B8), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // 右上角关闭按钮
        val inset = 28.5.dp
        // Later children of a Box draw above earlier ones, so this close button and the start
        // button sit on top of the scrolling list.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = inset, end = inset),
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(hex(0xDBDBDB, 0.2f))
                    .border(0.2.dp, hex(0x6B6B6B), CircleShape)
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "关闭",
                    modifier = Modifier.size(15.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 评价行
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun ReviewRow(review: ServiceReviewVO) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives this column whatever width is left after the spacer and the time text
        // are measured, so long review text wraps instead of pushing the time off screen.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    review.userName ?: "用户",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                    // A null score shows five outline stars. For a score of 3, indices 0 to 2 are
                    // filled and 3 to 4 are outlined; any value of 5 or more fills all five.
                    val score = review.ratingScore ?: 0
                    // 五星评分：前 score 颗为实心
                    for (i in 0 until 5) {
                        // Color.Unspecified leaves the drawable's own colours untouched instead of
                        // tinting it.
                        Icon(
                            painterResource(if (i < score) R.drawable.ic_star_fill else R.drawable.ic_star_outline),
                            contentDescription = null,
                            modifier = Modifier.size(8.dp),
                            tint = Color.Unspecified,
                        )
                    }
                }
            }
            // Both null and blank content fall back to the default thank-you text.
            Text(
                review.reviewContent?.takeIf { it.isNotBlank() } ?: "感谢顾问本次的陪伴与疏导",
                color = hex(0xD9D9D9),
                fontSize = 14.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            reviewTimeText(review.reviewedAt),
            color = Color.White,
            fontSize = 10.sp,
            textAlign = TextAlign.End,
        )
    }
}

/** 去时区尾缀 + 多格式兜底解析，解析失败返回 null。 */
private fun parseReviewDate(input: String): java.time.LocalDate? {
    // The offset and Z suffixes are stripped, so the result is the local date as written in the
    // string, not converted into the device's time zone.
    val cleaned = input.trim()
        .replace(Regex("[+\\-]\\d{2}:\\d{2}$"), "")   // 去 +08:00
        .replace(Regex("[+\\-]\\d{4}$"), "")            // 去 +0800
        .replace(Regex("Z$"), "")                        // 去 Z
    // For each pattern, a LocalDateTime parse is tried first. If that throws, for example because
    // the pattern has no time fields, a LocalDate parse is tried with the same pattern.
    for (fmt in reviewDateFormatters) {
        try {
            return java.time.LocalDateTime.parse(cleaned, fmt).toLocalDate()
        } catch (_: Exception) {
            try {
                return java.time.LocalDate.parse(cleaned, fmt)
            } catch (_: Exception) { /* try next */ }
        }
    }
    // These fall back to the default ISO parsers, which also accept fractional seconds of other
    // lengths.
    return try {
        java.time.LocalDateTime.parse(cleaned).toLocalDate()
    } catch (_: Exception) {
        try {
            java.time.LocalDate.parse(cleaned)
        } catch (_: Exception) {
            try {
                // OffsetDateTime is given the untrimmed input because the offset has already been
                // removed from cleaned. If this also fails, the function returns null.
                java.time.OffsetDateTime.parse(input).toLocalDate()
            } catch (_: Exception) { null }
        }
    }
}

private fun reviewTimeText(input: String?): String {
    // Null or empty input shows no label.
    val original = input ?: return ""
    if (original.isEmpty()) return ""
    // A timestamp that cannot be parsed is shown exactly as received.
    val d = parseReviewDate(original) ?: return original
    // Counts whole days from the review date to today in the device's default zone. 0 days, or a
    // negative count for a future date, shows 今天; 3 days gives 3天前; 7 or more switches to the
    // yyyy/MM/dd form.
    val days = java.time.temporal.ChronoUnit.DAYS.between(d, java.time.LocalDate.now())
    return when {
        days <= 0 -> "今天"
        days < 7 -> "${days}天前"
        else -> d.format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd"))
    }
}
