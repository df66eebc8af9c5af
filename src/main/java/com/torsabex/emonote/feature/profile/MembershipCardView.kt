/*
 * Renders membership UI in Compose from a MembershipStatus. There are two pieces: a compact badge,
 * and a full-screen modal card. The badge is either a single sign-up pill or two rows (tier chips,
 * then an expiry or "stacked" label). The card shows the benefit title, quota count, refresh time,
 * rules and two actions. MembershipCardView picks the displayed tier from previewTier or
 * status.tier, builds its texts through subtitle and bullets (which uses giftPeriodDays), and
 * re-reads the clock every second so the relative refresh text stays current. Two auto-size
 * helpers measure a line at a base font size with a TextMeasurer and scale the size down toward a
 * floor to fit the width that BoxWithConstraints reports.
 */
package com.torsabex.emonote.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.designsystem.SourceHanSansHeavy
import com.torsabex.emonote.feature.profile.data.MembershipStatus

import kotlinx.coroutines.delay

/**
 * 会员徽章 + 会员权益卡，数据来自 [MembershipStatus]。
 */

// 去掉字体 padding，让徽章文本高度更紧凑。
private val TightLineStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

/**
 * Picks one of two layouts from the status. Taps on the pill or on the chip row call onClick. Taps
 * on the second line call onStackedClick, and only while stackedStar is true. With enabled false,
 * all three clickables ignore taps. Every clickable uses null indication, so no ripple is drawn.
 */
@Composable
fun MembershipBadge(
    status: MembershipStatus,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    onStackedClick: () -> Unit = {},
) {
    // Only the exact string "vip" counts as VIP. Any other tier, including "star", gets the blue
    // accent and reads its date from giftExpireAt instead of vipExpireAt.
    val isVip = status.tier == "vip"
    val accent = if (isVip) hex(0xFFCC00) else hex(0x8BBFFF)
    // Only "explore" with no active gift collapses to the sign-up pill. For example, "star" with
    // giftActive false still renders the two-row badge.
    val noGiftNonVip = status.tier == "explore" && !status.giftActive
    val due = if (isVip) status.vipExpireAt else status.giftExpireAt
    // When ymdHyphen yields null, dueDate is an empty string, so the second row shows blank text
    // unless stackedStar replaces it with the fixed stacked label.
    val dueDate = MembershipStatus.ymdHyphen(due)?.let { "至$it" } ?: ""
    val label = if (status.stackedStar) "星推会员叠加中" else dueDate

    if (noGiftNonVip) {
        // 探索会员且无赠送 → 直接显示"开通会员"：黄色填充 + 黑字（上下 padding 1dp）
        Text(
            text = "开通会员",
            color = Color.Black,
            fontSize = 10.sp,
            maxLines = 1,
            style = TightLineStyle,
            modifier = modifier
                .clip(RoundedCornerShape(20.dp))
                .background(hex(0xFFCC00))
                .border(0.2.dp, hex(0x6B6B6B), RoundedCornerShape(20.dp))
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, enabled = enabled, onClick = onClick)
                .padding(horizontal = 5.dp, vertical = 1.dp),
        )
        // The early return keeps the two-row Column out of composition entirely for the pill case.
        return
    }

    // The caller's modifier is applied only to this outer Column. Inner rows start from a fresh
    // Modifier so the caller's size or padding is not applied twice.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, enabled = enabled, onClick = onClick),
        ) {
            // 等级胶囊：padding 上下1 左右2，radius 2，背景 DBDBDB@20%
            MembershipChip(hPadding = 2.dp, vPadding = 1.dp, radius = 2.dp) { ChipText(status.lvText, accent, 10.sp) }
            // 会员名胶囊：padding 左右5 上下1，radius 2，背景 DBDBDB@20%；内容 横向3间距，ⓘ 图标固定 7x7
            MembershipChip(hPadding = 5.dp, vPadding = 1.dp, radius = 2.dp) {
                // The 3dp gap sits between the tier name and the fixed 7x7dp info icon. A long
                // tierName is ellipsized by ChipText rather than pushing the icon out.
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                    ChipText(status.tierName, accent, 10.sp)
                    Icon(Icons.Outlined.Info, null, modifier = Modifier.size(7.dp), tint = accent)
                }
            }
        }

        // 第二行：仅文本，超出裁剪、1 行。星推叠加时给下划线 + 点击。
        Text(
            text = label,
            color = hex(0xD9D9D9),
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            softWrap = false,
            style = TightLineStyle,
            textDecoration = if (status.stackedStar) TextDecoration.Underline else TextDecoration.None,
            modifier = if (status.stackedStar) Modifier
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, enabled = enabled, onClick = onStackedClick)
            else Modifier,
        )
    }
}

// 胶囊文本：单行，超出省略
@Composable
private fun ChipText(text: String, color: Color, fontSize: TextUnit, modifier: Modifier = Modifier) {
    // Chip text ellipsizes when too long. By contrast, the badge's date line clips without an
    // ellipsis.
    Text(
        text = text, color = color, fontSize = fontSize, maxLines = 1,
        overflow = TextOverflow.Ellipsis, style = TightLineStyle,
        modifier = modifier,
    )
}

// 胶囊容器：浅灰 20% 圆角背景，内容居中
@Composable
private fun MembershipChip(
    hPadding: androidx.compose.ui.unit.Dp,
    vPadding: androidx.compose.ui.unit.Dp,
    radius: androidx.compose.ui.unit.Dp,
    content: @Composable () -> Unit,
) {
    // The grey fill uses 20% alpha, so the badge's backdrop shows through. The padding is applied
    // after the background, so the fill covers the padded area.
    Box(
        modifier = Modifier
            .background(hex(0xDBDBDB, 0.2f), RoundedCornerShape(radius))
            .padding(horizontal = hPadding, vertical = vPadding),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Full-screen dialog body. A tap on the dim scrim outside the card calls onClose, and the card
 * swallows its own taps. previewTier changes only the texts and rules. The bottom button still
 * follows the real status.tier, so previewing "vip" for an explore user keeps the sign-up button.
 */
@Composable
fun MembershipCardView(
    status: MembershipStatus,
    /** 覆盖展示的等级（vip/star/explore）；为空时使用 status.tier */
    previewTier: String? = null,
    onClose: () -> Unit = {},
    onSubscribe: () -> Unit = {},
) {
    // 按 previewTier（或当前等级）展示对应的文案/规则
    val tier = previewTier ?: status.tier
    // Any tier string other than "vip" or "star", including an unknown one, is titled as the
    // explore tier.
    val headerName = when (tier) { "vip" -> "尊享会员"; "star" -> "星推会员"; else -> "探索会员" }
    // isCardVip follows the real tier and drives only BottomRow. displayAsVip follows the
    // previewed tier and drives every text on the card.
    val isCardVip = status.tier == "vip"
    val displayAsVip = tier == "vip"
    // VIP shows the granted count, while every other tier shows pendingMirror. The same split
    // selects nextRefreshAt versus giftNextRefreshAt below.
    val hostCount = if (displayAsVip) status.vipGrantedCount else status.pendingMirror
    val hostSub = if (displayAsVip) "已发放魔镜次数" else "待发放魔镜次数"
    val nextRefresh = if (displayAsVip) status.nextRefreshAt else status.giftNextRefreshAt
    val subtitle = subtitle(status, displayAsVip)
    val rules = bullets(status, tier)

    // 每秒更新，让"额度刷新时间"等相对时间文案随时间刷新
    var now by remember(nextRefresh) { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on nextRefresh, like the remembered now, so a new refresh target resets the clock and
    // restarts the loop. The loop ends only when the coroutine is cancelled, either when the card
    // leaves composition or the key changes.
    LaunchedEffect(nextRefresh) {
        while (true) { now = System.currentTimeMillis(); delay(1000) }
    }

    // BoxWithConstraints supplies maxWidth for the card width. For example, a 360dp screen gives
    // 306dp, while 480dp gives 408dp, which is capped to 342dp.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onClose() },
        contentAlignment = Alignment.Center,
    ) {
        // 卡片宽：可用宽度 85%，上限 342dp
        val cardW = (maxWidth * 0.85f).coerceAtMost(342.dp)
        // The empty clickable sits on the card before clip and background. It consumes taps inside
        // the card, so they never reach the scrim's onClose handler.
        Column(
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .width(cardW)
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { } // 吞掉点击，避免点卡片关闭
                .clip(RoundedCornerShape(32.dp))
                .background(Color.White, RoundedCornerShape(32.dp))
                .border(1.dp, Color.White.copy(alpha = 0.6f), RoundedCornerShape(32.dp))
                .padding(30.dp),
        ) {
            // 标题：主标题 24 Bold SourceHanSansHeavy；副标题 12 灰色，字重默认
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("${headerName}权益", fontSize = 24.sp, color = Color.Black, fontWeight = FontWeight.Bold, fontFamily = SourceHanSansHeavy)
                Text(subtitle, fontSize = 12.sp, color = hex(0x6B6B6B))
            }

            // 次数区：附注 12 灰色；大数字 40(Bold) + 单位"次" 16，按基线对齐
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(hostSub, fontSize = 12.sp, color = hex(0x6B6B6B))
                // Both texts use alignByBaseline, which overrides the Row's Top alignment. The
                // 40sp number and the 16sp unit therefore share a baseline instead of aligning
                // their tops.
                Row(horizontalArrangement = Arrangement.spacedBy(0.dp), verticalAlignment = Alignment.Top) {
                    Text("$hostCount", fontSize = 40.sp, color = Color.Black, fontWeight = FontWeight.Bold,
                        fontFamily = SourceHanSansHeavy, modifier = Modifier.alignByBaseline())
                    Text("次", fontSize = 16.sp, color = Color.Black, modifier = Modifier.alignByBaseline())
                }
            }
            // 额度刷新时间 + 单行自适应说明
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text("额度刷新时间：", fontSize = 14.sp, color = Color.Black) // 固定 14 不缩
                    // The "无" fallback applies only to VIP with a null refresh time. A non-VIP
                    // null is still passed to daysAfterText together with the ticking now.
                    Text(
                        if (displayAsVip && nextRefresh == null) "无" else MembershipStatus.daysAfterText(nextRefresh, now),
                        fontSize = 16.sp, color = Color.Black, fontWeight = FontWeight.Bold, // 正文略大 16
                        fontFamily = SourceHanSansHeavy,
                    )
                }

                // The size can shrink from 10sp to 7sp, a ratio floor of 0.7. fillMaxWidth hands
                // the helper the full inner card width as its budget.
                SingleLineAutoSizeText(
                    text = "每批额度按赠送有效期独立计算，可在有效期内累加",
                    color = hex(0x6B6B6B), maxSp = 10f, minSp = 7f,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
                )
            }

            // 规则框：宽 245、左对齐
            RuleBox(rules)

            // Column spacing applies on both sides of this spacer. The gap between the rule box
            // and the buttons is therefore 15 + 4 + 15 = 34dp.
            Spacer(Modifier.height(4.dp))

            // 底按钮行：宽 245；按钮 161×50
            BottomRow(isCardVip, onClose, onSubscribe)
        }
    }
}

// 规则框：整体 245 宽、浅灰圆角背景、左对齐；标题（感叹号图标 + "规则说明"）+ 圆点规则
@Composable
private fun RuleBox(bullets: List<String>) {
    // The box is a fixed 245dp wide regardless of card width. The 10dp padding leaves 225dp for
    // content, so bullet text must fit that width or shrink.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .width(245.dp)
            .background(hex(0xF3F5F7), RoundedCornerShape(5.dp))
            .padding(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.ErrorOutline, null, modifier = Modifier.size(14.dp), tint = Color.Black)
            Text("规则说明", fontSize = 16.sp, color = Color.Black, fontWeight = FontWeight.Bold, // 标题略大 16
                fontFamily = SourceHanSansHeavy)
        }
        Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start,
            modifier = Modifier) {
            // One row is emitted per string. An empty list leaves only the title row.
            bullets.forEach { t ->
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Each 3dp dot sits 5dp before its text. Its width is taken out before
                    // weight(1f) hands the remainder to the text.
                    Box(Modifier.size(3.dp).background(Color.Black, CircleShape))
                    // 文字占满圆点右侧剩余宽度，由 RuleLineAutoSize 自行缩字
                    RuleLineAutoSize(t, Modifier.weight(1f))
                }
            }
        }
    }
}

// 规则项文字：单行，按可用宽度等比缩小字号（最小为 12sp 的 2/3）。
// rememberTextMeasurer 只量文本；maxWidth 由 BoxWithConstraints 给。
@Composable
private fun RuleLineAutoSize(text: String, modifier: Modifier = Modifier) {
    // Same scaling as SingleLineAutoSizeText, with a fixed 12sp base and a ratio floor of 0.6/0.9,
    // about 0.667, so roughly 8sp minimum. For example, text measuring 300px against a 250px
    // budget gets ratio 0.833, which gives 10sp. A 150px budget clamps to about 8sp, and the
    // overflow is clipped.
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        val measurer = rememberTextMeasurer()
        val textW = measurer.measure(AnnotatedString(text), TextStyle(fontSize = 12.sp), maxLines = 1, softWrap = false).size.width
        val budget = with(density) { maxWidth.toPx() }
        // Empty text measures 0px, so the ratio falls back to 1 and avoids dividing by zero.
        val ratio: Float = if (textW > 0) (budget / textW).coerceIn(0.6f / 0.9f, 1f) else 1f
        val effSp = 12f * ratio
        Text(text, color = Color.Black, fontSize = effSp.sp,
            maxLines = 1, overflow = TextOverflow.Clip, softWrap = false, // 单行，超宽由 effSp 缩字兜底
            modifier = Modifier)
    }
}

// 单行自适应文本：用 TextMeasurer 量出 maxSp 下的文本宽度（不渲染），
// 按可用宽度等比缩小字号，不小于 minSp。
@Composable
private fun SingleLineAutoSizeText(
    text: String, color: Color, maxSp: Float, minSp: Float,
    textAlign: TextAlign = TextAlign.Start, modifier: Modifier = Modifier,
) {
    // The text width is measured once at maxSp. The ratio is budget / width, clamped to
    // [minSp/maxSp, 1]. For example, with maxSp 10 and minSp 7, a 400px line in a 320px budget
    // gets ratio 0.8, which gives 8sp. Text that already fits keeps maxSp and is never enlarged.
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        val measurer = rememberTextMeasurer()
        val textW = measurer.measure(AnnotatedString(text), TextStyle(fontSize = maxSp.sp), maxLines = 1, softWrap = false).size.width
        val budget = with(density) { maxWidth.toPx() }
        val ratio = if (textW > 0) (budget / textW).coerceIn(minSp / maxSp, 1f) else 1f
        val effSp = maxSp * ratio
        Text(text, color = color, fontSize = effSp.sp, modifier = Modifier.fillMaxWidth(),
            textAlign = textAlign, maxLines = 1, overflow = TextOverflow.Clip, softWrap = false)
    }
}

/**
 * isVip here is the real tier, not the previewed one. "我知道了" calls onClose without a ripple. The
 * button box uses a plain clickable, so it keeps the default ripple, which clip confines to the
 * 10dp rounded corners.
 */
@Composable
private fun BottomRow(isVip: Boolean, onClose: () -> Unit, onSubscribe: () -> Unit) {
    Row(Modifier.width(245.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("我知道了", fontSize = 16.sp, color = hex(0x6B6B6B), fontWeight = FontWeight.Bold, fontFamily = SourceHanSansHeavy,
            modifier = Modifier.clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onClose))
        // 按钮 161×50：VIP →"购买更多次数"；其他 →"开通尊享会员"
        Box(
            modifier = Modifier.size(161.dp, 50.dp).clip(RoundedCornerShape(10.dp))
                .background(hex(when { isVip -> 0x5695F8; else -> 0x2989FF }))
                .clickable { onSubscribe() },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (isVip) "购买更多次数" else "开通尊享会员", fontSize = 16.sp, color = Color.White, fontWeight = FontWeight.Bold, fontFamily = SourceHanSansHeavy)
        }
    }
}

/**
 * VIP shows the subscription expiry and whether it auto-renews. Other tiers show the gift range,
 * such as "有效期：A-B", or just the end date when the start is null. With both dates null the result
 * is "有效期至 —".
 */
private fun subtitle(status: MembershipStatus, displayAsVip: Boolean): String = when {
    displayAsVip ->
        "订阅有效期：${MembershipStatus.ymd(status.vipExpireAt) ?: "—"}（${if (status.vipAutoRenew) "自动续费" else "单次购买"}）"
    else -> {
        val from = MembershipStatus.ymd(status.giftStartAt)
        val to = MembershipStatus.ymd(status.giftExpireAt) ?: "—"
        if (from != null) "有效期：$from-$to" else "有效期至 $to"
    }
}

// 赠送来源 giftTier 对应的发放周期天数
private fun giftPeriodDays(status: MembershipStatus): Int =
    if (status.giftTier == "star") status.starPeriodDays ?: 15 else status.explorePeriodDays ?: 15

/**
 * Unknown display tiers fall to the explore list. Missing counts default to 15-day periods, 12
 * months for star validity and 45 days for explore validity.
 */
private fun bullets(status: MembershipStatus, displayTier: String): List<String> {
    // 规则按最终展示的会员类型切换
    val explorePeriod = status.explorePeriodDays ?: 15
    val starPeriod = status.starPeriodDays ?: 15
    return when (displayTier) {
        "vip" -> {
            // The VIP list takes its period from the gift's source tier through giftPeriodDays,
            // not from any VIP field. A star gift uses starPeriodDays, and anything else uses
            // explorePeriodDays.
            val period = giftPeriodDays(status)
            listOf("单次购买到期后不再刷新权益", "具体权益以购买页为准",
                "免费魔镜次数每${period}天发放一次", "每批免费额度按赠送有效期独立到期",
                "会员到期后，免费魔镜次数不再刷新", "探索会员权益可与尊享会员权益叠加使用")
        }
        "star" -> listOf(
            "由代理邀请或赠送获得，有效期 ${status.starValidMonths ?: 12} 个月",
            "会员期间每${starPeriod}天发放一次免费魔镜次数",
            "每批免费额度在赠送有效期内可累加使用",
            "会员到期后，免费魔镜次数不再刷新",
            "探索会员权益可与尊享会员权益叠加使用")
        else -> listOf(
            "探索会员有效期为 ${status.exploreValidDays ?: 45} 天",
            "会员期间每${explorePeriod}天发放一次免费魔镜次数",
            "每批免费额度在赠送有效期内可累加使用",
            "会员到期后，免费魔镜次数不再刷新",
            "探索会员权益可与尊享会员权益叠加使用")
    }
}
