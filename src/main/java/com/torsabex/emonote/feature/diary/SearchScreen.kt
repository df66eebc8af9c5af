/*
 * Builds a full-screen search overlay and a home-screen search capsule, and both take their sizes
 * from one device-scaled set of bar metrics. SearchScreen collects the query, hits and searched
 * flag from SearchViewModel and sends each edit back through onQuery. It then draws either a
 * no-results message or a hit count with a keyed list of result cards. Each card marks the trimmed
 * query in its title and in a snippet that is shortened before the first match. HomeSearchBar
 * reports its window y position through a callback.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.common.swipeDownDismissesKeyboard
import com.torsabex.emonote.feature.diary.data.DiarySearchHit

/** Glass search overlay. */
@Composable
fun SearchScreen(
    topPadding: Dp = 47.dp,
    onBack: () -> Unit,
    onOpen: (DiarySearchHit) -> Unit = {},
    model: SearchViewModel = hiltViewModel(),
) {
    // Each flow is read as Compose state, so every new value from the model recomposes the screen.
    // The searched flag is what tells "searched and found nothing" apart from "nothing searched
    // yet".
    val query by model.query.collectAsState()
    val hits by model.hits.collectAsState()
    val searched by model.searched.collectAsState()
    val focus = remember { FocusRequester() }
    val scale = rememberSearchBarScale()
    // Keyed on Unit, so it runs once when the overlay enters composition and puts the cursor in
    // the field. runCatching absorbs the exception requestFocus throws if the requester is not yet
    // attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Passed to the backdrop's clickable together with a null indication, so closing by a tap on
    // the dimmed area shows no ripple.
    val interaction = remember { MutableInteractionSource() }

    // Taps that no child consumes, such as those on the dimmed area, reach this clickable and call
    // onBack.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                // 下滑关闭键盘
                .swipeDownDismissesKeyboard()
                .background(Color.Black.copy(alpha = 0.9f))
                .clickable(interactionSource = interaction, indication = null, onClick = onBack),
    ) {
        Column(Modifier.fillMaxSize().padding(top = topPadding)) {
            // The glass-capsule search field
            Row(
                modifier =
                    Modifier
                        .padding(horizontal = 30.dp)
                        .fillMaxWidth()
                        .height(scale.barHeight)
                        .clip(CircleShape)
                        .background(AppColor.phoneButtonFill)
                        .background(AppColor.loginBackground)
                        .border(0.2.dp, AppColor.phoneButtonBorder, CircleShape)
                        .padding(start = scale.paddingStart, end = scale.paddingEnd),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(scale.spacing),
            ) {
                Icon(
                    Icons.Filled.Search,
                    null,
                    tint = Color.White,
                    modifier = Modifier.size(scale.iconSize),
                )
                // The field's value comes only from the model's query flow. An edit appears once
                // onQuery has updated that flow. The weight gives the field whatever width the two
                // icons leave.
                BasicTextField(
                    value = query,
                    onValueChange = model::onQuery,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focus),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White),
                    textStyle = TextStyle(color = Color.White, fontSize = scale.fontSize),
                )
                // Calls the same onBack as the backdrop, so both ways of closing behave alike.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "关闭",
                    tint = Color.White.copy(alpha = 0.7f),
                    modifier = Modifier
                        .size(scale.closeIconSize)
                        .clickable(onClick = onBack),
                )
            }

            Spacer(Modifier.height(24.dp))

            // Results area below the bar: empty state, or the count plus the result list.
            Box(modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp).imePadding()) {
                // The trimmed query is used both for the blank check and as the highlight keyword.
                // For example, "  rain " becomes "rain", so surrounding spaces neither count as a
                // query nor stop a match.
                val trimmed = query.trim()
                when {
                    // The empty state needs all three conditions: a finished search, no hits and a
                    // non-blank query. A blank query or a search still pending falls to else,
                    // which with no hits draws no count and an empty list.
                    hits.isEmpty() && searched && trimmed.isNotEmpty() ->
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(Icons.Filled.Search, null, tint = Color.White)
                            Text("未找到相关内容", color = Color.White)
                            Text("换个关键词试试", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                        }
                    else -> {
                        if (hits.isNotEmpty()) {
                            // With three hits this reads 已找到3项. It is aligned inside the same Box
                            // as the list, so it sits over the list's top content padding rather
                            // than pushing the list down.
                            Text(
                                text = "已找到${hits.size}项",
                                color = Color.White,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .align(Alignment.TopCenter),
                            )
                        }
                        // 结果列表,顶部留出计数文字的位置
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(top = 44.dp),
                            verticalArrangement = Arrangement.spacedBy(20.dp),
                        ) {
                            // Keys must be unique within the list, so two hits with the same
                            // diaryId would make LazyColumn throw. The keys let items keep their
                            // state when the hit list changes.
                            items(hits, key = { it.diaryId }) { hit ->
                                ResultCard(hit, keyword = trimmed, onClick = { onOpen(hit) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One search-result card: keyword-highlighted title, then a row of the date and the
 * keyword-highlighted snippet.
 */
@Composable
private fun ResultCard(
    hit: DiarySearchHit,
    keyword: String,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded corners. Padding comes last, so the inner gap is still part of the tappable area.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(hex(0x6B6B6B, 0.7f))
                .border(0.2.dp, AppColor.phoneButtonBorder, RoundedCornerShape(20.dp))
                .clickable(onClick = onClick)
                .padding(10.dp),
    ) {
        // A null title becomes an empty string, which leaves a blank title line above the row.
        Text(
            text = highlight(hit.title ?: "", keyword),
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The date is drawn only when present. Otherwise the snippet starts at the left edge.
            hit.diaryDate?.let { Text(it, color = hex(0xD9D9D9), fontSize = 14.sp, maxLines = 1) }
            // The weight lets the snippet take the width left after the date, and a one-line limit
            // with an ellipsis keeps the card one row tall.
            Text(
                text = searchSnippet(hit.snippet ?: "", keyword),
                color = hex(0xD9D9D9),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Scales the search bar metrics to the device. The screen width is read from
 * [LocalConfiguration] and the ratio `width / 375` is clamped to `0.85…∞`.
 */
@Composable
fun rememberSearchBarScale(): SearchBarScale {
    val width = LocalConfiguration.current.screenWidthDp.toFloat()
    // The ratio is taken against a 375dp base and has only a lower bound. At 412dp it is about
    // 1.099, giving a bar of about 48.3dp. At 300dp it would be 0.8, but it is raised to 0.85,
    // giving a bar of 37.4dp.
    val scale = (width / 375f).coerceIn(0.85f, Float.MAX_VALUE)
    // Keyed on width, because the scale is derived only from width. A width change, such as on
    // rotation, rebuilds every metric.
    return remember(width) {
        SearchBarScale(
            barHeight = (44 * scale).dp,
            paddingStart = (20 * scale).dp,
            paddingEnd = (18 * scale).dp,
            iconSize = (18 * scale).dp,
            closeIconSize = (12 * scale).dp,
            spacing = (10 * scale).dp,
            fontSize = (16 * scale).sp,
        )
    }
}

/** The home screen's tappable search capsule. */
@Composable
fun HomeSearchBar(
    onSearch: () -> Unit,
    onSearchBarY: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uses the same metrics as the overlay's bar, so on one device the capsule and the search
    // field have the same height, icon size and font size.
    val scale = rememberSearchBarScale()
    // onGloballyPositioned sits before the padding, so the reported y is the capsule's top edge in
    // window coordinates. It can run again whenever the layout coordinates may have changed, so
    // the callback can receive the same value more than once.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .height(scale.barHeight)
                .clip(CircleShape)
                .background(hex(0xDBDBDB, 0.2f))
                .border(0.2.dp, AppColor.phoneButtonBorder, CircleShape)
                .clickable(onClick = onSearch)
                .onGloballyPositioned { coords -> onSearchBarY(coords.positionInWindow().y) }
                .padding(start = scale.paddingStart),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(scale.spacing),
    ) {
        Icon(Icons.Filled.Search, null, tint = Color.White, modifier = Modifier.size(scale.iconSize))
        // Only paddingStart is applied, because this capsule has no trailing close icon.
        Text("搜索", color = Color.White, fontSize = scale.fontSize)
    }
}

/** Highlights the first case-insensitive occurrence of [keyword]. */
private fun highlight(
    text: String,
    keyword: String,
): AnnotatedString {
    // An empty keyword means there is nothing to mark, so the text is returned unstyled.
    if (keyword.isEmpty()) return AnnotatedString(text)
    // Only the first match is styled. In "Rainy day, rain" with keyword "rain", idx is 0: "Rain"
    // is coloured and the later "rain" is left plain.
    val idx = text.indexOf(keyword, ignoreCase = true)
    if (idx < 0) return AnnotatedString(text)
    return buildAnnotatedString {
        append(text.substring(0, idx))
        // The coloured slice is cut from the text, not from the keyword, so the text keeps its own
        // casing.
        withStyle(SpanStyle(color = hex(0x5695F8))) { append(text.substring(idx, idx + keyword.length)) }
        append(text.substring(idx + keyword.length))
    }
}

/**
 * A one-line search-result row's body: the text BEFORE the first match keeps only its
 * LAST 4 characters prefixed with "…" (so a match deep inside a long snippet stays visible
 * at the start), then everything is keyword-highlighted.
 */
private fun searchSnippet(
    text: String,
    keyword: String,
): AnnotatedString {
    if (keyword.isEmpty()) return AnnotatedString(text)
    val idx = text.indexOf(keyword, ignoreCase = true)
    if (idx < 0) return AnnotatedString(text)
    val prefix = text.substring(0, idx)
    // A prefix of four characters or fewer is kept whole, with no ellipsis. For "Yesterday it
    // rained" and "rain", idx is 13, the prefix has 13 characters, and keep becomes "…" followed
    // by " it ".
    val keep = if (prefix.length > 4) "…" + prefix.takeLast(4) else prefix
    // highlight searches again and finds the same match just after the shortened prefix. In the
    // example, the result is "… it rained" with "rain" coloured.
    return highlight(keep + text.substring(idx), keyword)
}
