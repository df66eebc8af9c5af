/*
 * Shows a bottom sheet with three linked scroll wheels for choosing a province, a city and a
 * district from the nodes returned by ChinaRegions.load, and reports the choice as one
 * space-joined string. The sheet holds the three selected indices as state. Picking in a left
 * wheel resets every wheel to its right to index 0, and key blocks rebuild those wheels so their
 * scroll position starts over. resolveIndices turns an initial string back into indices by
 * matching names level by level, falling back to 0 when nothing matches. Each WheelColumn derives
 * its centered item from the scroll offset, scrolls to the given index once laid out, and after a
 * scroll stops snaps to the nearest item before reporting it through onSelect.
 */
package com.torsabex.emonote.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 三列滚轮选地区：
 * 列高 220dp；选中行 = 中间 44dp 格（高亮底 + 横实线），选中项放大加粗白色，其余变暗变小。
 * 点空白或取消关闭，点确定回传 "省 市 区"。
 */
@Composable
fun RegionPickerSheet(
    onClose: () -> Unit,
    onPick: (String) -> Unit,
    initial: String = "",
) {
    val context = LocalContext.current
    // Loaded once and kept across recompositions because remember has no key.
    val all = remember { ChinaRegions.load(context) }

    // 从 initial 解析出三级索引，作为初始选中
    val init = remember(initial) { if (initial.isBlank()) Triple(0, 0, 0) else resolveIndices(all, initial) }
    // These indices are remembered without a key, so only the first value of init seeds them.
    var pi by remember { mutableIntStateOf(init.first) }
    var ci by remember { mutableIntStateOf(init.second) }
    var di by remember { mutableIntStateOf(init.third) }

    val provinces = all.map { it.n }
    // getOrNull and orEmpty yield an empty list when an index runs past its level, and WheelColumn
    // then draws nothing for that column.
    val cities = (all.getOrNull(pi)?.c).orEmpty().map { it.n }
    val districts = ((all.getOrNull(pi)?.c).orEmpty().getOrNull(ci)?.c).orEmpty().map { it.n }

    // This full-screen layer closes the sheet on any tap outside the panel.
    Column(modifier = Modifier.fillMaxSize().background(Color.Transparent)
        .clickable(interactionSource = null, indication = null) { onClose() },
        verticalArrangement = Arrangement.Bottom) {
        // The empty clickable swallows taps on the panel so they never reach the closing layer
        // behind it.
        Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(hex(0x1A1A1A))
            .clickable(interactionSource = null, indication = null) { }) {
            Row(modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("取消", color = Color.White.copy(alpha = .6f), fontSize = 15.sp,
                    modifier = Modifier.clickable { onClose() })
                Text("所在地区", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Entries named 市辖区 or 县 and out-of-range blanks are dropped, so a pick of
                // province P, city 市辖区 and district D is sent as "P D".
                Text("确定", color = hex(0xFFCC00), fontSize = 15.sp,
                    modifier = Modifier.clickable(onClick = {
                        fun at(list: List<String>, i: Int): String = list.getOrElse(i) { "" }
                        val parts = listOf(at(provinces, pi), at(cities, ci), at(districts, di))
                            .filter { it.isNotEmpty() && it != "市辖区" && it != "县" }
                        onPick(parts.joinToString(" "))
                        onClose()
                    }))
            }
            HorizontalDivider(thickness = 0.5.dp, color = Color.White.copy(alpha = .1f))
            Row(modifier = Modifier.fillMaxWidth().height(220.dp)) {
                WheelColumn(modifier = Modifier.weight(1f), list = provinces, selectedIdx = pi,
                    onSelect = { i -> if (i != pi) { pi = i; ci = 0; di = 0 } })
                // A new province gives the city wheel fresh scroll state, which then scrolls to
                // the reset index 0.
                key(pi) {
                    WheelColumn(modifier = Modifier.weight(1f), list = cities, selectedIdx = ci,
                        onSelect = { i -> if (i != ci) { ci = i; di = 0 } })
                }
                // The Long key is unique for each province and city pair while ci stays below
                // 10000, for example pi 3 and ci 12 give 30012.
                key(pi * 10000L + ci) {
                    WheelColumn(modifier = Modifier.weight(1f), list = districts, selectedIdx = di,
                        onSelect = { i -> di = i })
                }
            }
        }
    }
}

/** 按名称在 all 里定位三级索引 */
private fun resolveIndices(all: List<RegionNode>, region: String): Triple<Int, Int, Int> {
    // Splitting on single spaces and dropping empty pieces lets "A  B" resolve like "A B".
    val parts = region.split(" ").filter { it.isNotEmpty() }
    if (parts.isEmpty()) return Triple(0, 0, 0)
    // coerceAtLeast turns a -1 from indexOfFirst into 0, so an unknown name selects the first
    // entry.
    val pi = all.indexOfFirst { it.n == parts[0] }.coerceAtLeast(0)
    val cities = (all.getOrNull(pi)?.c).orEmpty()
    // With no second part, the first child named 市辖区 is chosen, and with no third part, the first
    // child named 县.
    val ci = cities.indexOfFirst { it.n == (parts.getOrElse(1) { "" }) || (parts.getOrElse(1) { "" }.isEmpty() && it.n == "市辖区") }.coerceAtLeast(0)
    val districts = (cities.getOrNull(ci)?.c).orEmpty()
    val di = districts.indexOfFirst { it.n == parts.getOrElse(2) { "" } || (parts.getOrElse(2) { "" }.isEmpty() && it.n == "县") }.coerceAtLeast(0)
    return Triple(pi, ci, di)
}

/**
 * 滚轮列：
 * 列高 220dp；选中行 = 中间 44dp 格（高亮底 + 横实线），上下各留 88dp。
 * 滑动结束后自动吸附到最近项并回调。
 */
@Composable
private fun WheelColumn(modifier: Modifier = Modifier, list: List<String>, selectedIdx: Int,
                        onSelect: (Int) -> Unit) {
    // An empty list renders nothing and registers no scroll effects.
    if (list.isEmpty()) return
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val itemH = 44.dp
    val pickerH = 220.dp
    val itemHPx = with(density) { itemH.toPx() }
    val pickerHPx = with(density) { pickerH.toPx() }
    // 上下各留 padTopPx，使滚动位置 = 索引 × 项高 时该项正好落在中间格
    val padTopPx = (pickerHPx - itemHPx) / 2f
    // At 220dp and 44dp the padding is 88dp, so scroll offset i × itemHPx puts item i exactly in
    // the middle slot.
    val padTopDp = with(density) { padTopPx.coerceAtLeast(0f).toDp() }

    // 当前"居中项"索引由滚动位置推导（与中间高亮格对齐）
    val centerItem by remember {
        // Rounding picks the nearest item: at density 1, an offset of 100px gives 100 / 44 ≈ 2.27,
        // so item 2.
        derivedStateOf { (scrollState.value / itemHPx).roundToInt().coerceIn(0, list.lastIndex) }
    }

    // 布局完成后滚到选中项，布局前 scrollTo 不到位
    var hasComposed by remember { mutableStateOf(false) }
    // The effect first runs with hasComposed false and does nothing, then runs again once
    // onGloballyPositioned sets it to true. Later position callbacks leave the value unchanged and
    // so do not restart it.
    LaunchedEffect(hasComposed) {
        if (!hasComposed) return@LaunchedEffect
        val target = selectedIdx * itemHPx
        scrollState.scrollTo(target.roundToInt())
    }

    // 吸附：滑动结束（isScrollInProgress 由 true→false）时贴到居中项
    var snapping by remember { mutableStateOf(false) }
    LaunchedEffect(scrollState) {
        // drop(1) skips the first emitted value, so no selection is reported just because the
        // wheel appeared.
        snapshotFlow { scrollState.isScrollInProgress }.drop(1).collect { dragging ->
            if (dragging && snapping) snapping = false
            // snapping stops a stop event from starting a second snap while a snap is already
            // running, and a new drag clears it so the next stop can snap again.
            if (!dragging && !snapping) {
                val idx = centerItem
                val target = idx * itemHPx
                // Within 2px the offset counts as aligned, so the index is reported without
                // animating.
                if (abs(scrollState.value - target) > 2f) {
                    snapping = true
                    scope.launch {
                        scrollState.animateScrollTo(target.roundToInt())
                        onSelect(idx)
                        snapping = false
                    }
                } else onSelect(idx)
            }
        }
    }

    // The highlight band is drawn behind the scrolling content at a fixed place, so items pass
    // over it.
    Box(modifier = modifier.height(pickerH).clipToBounds()
        .drawBehind {
            // 选中格：padTopPx 处起、高 itemHPx 的高亮底 + 上下横实线
            drawRect(color = Color.White.copy(alpha = .08f),
                topLeft = Offset(0f, padTopPx), size = Size(size.width, itemHPx))
            drawLine(color = Color.White.copy(alpha = .12f), start = Offset(0f, padTopPx),
                end = Offset(size.width, padTopPx), strokeWidth = 1f)
            drawLine(color = Color.White.copy(alpha = .12f), start = Offset(0f, padTopPx + itemHPx),
                end = Offset(size.width, padTopPx + itemHPx), strokeWidth = 1f)
        }
    ) {
        // Top and bottom spacers of padTopDp make the largest scroll offset 176 + 44n − 220 = 44(n
        // − 1) dp, which is exactly lastIndex × itemH.
        Column(modifier = Modifier.matchParentSize().verticalScroll(scrollState)
            .onGloballyPositioned { hasComposed = true },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top) {
            Spacer(Modifier.height(padTopDp))
            // The selected style follows centerItem, so the larger bold white text tracks the
            // scroll as it moves, not only after a snap.
            list.forEachIndexed { i, name ->
                val sel = i == centerItem
                Box(modifier = Modifier.fillMaxWidth().height(itemH), contentAlignment = Alignment.Center) {
                    Text(text = name, textAlign = TextAlign.Center,
                        color = if (sel) Color.White else hex(0x7B7B7B),
                        fontSize = (if (sel) 18 else 14).sp,
                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1)
                }
            }
            // 底部留出空间，最末项可滚到中间格
            Spacer(Modifier.height(padTopDp))
        }
    }
}
