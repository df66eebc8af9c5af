package com.torsabex.emonote.feature.service

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.core.network.RemoteImage
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.service.data.AdvisorVO

/**
 * 服务 Tab 的突破区块：在线顾问轮播（[AdvisorBreakthroughBoxContent]）+ 主按钮。
 * 服务中按钮回到服务窗口；受未成年保护限制时点按钮走 [onGatedClick]。
 * [inlineDetail] 为 true 时点卡片在区块内打开顾问详情抽屉，否则交给 [onAdvisorDetailClick]。
 */
@Composable
fun AdvisorBreakthroughBlock(
    hasUnusedPaid: Boolean,
    isInService: Boolean,
    gated: Boolean,
    targetHeight: Dp,
    onBreakthroughClick: (advisorId: Long?, name: String?, avatar: String?) -> Unit,
    onGatedClick: () -> Unit,
    advisorStore: AdvisorStore,
    modifier: Modifier = Modifier,
    onAdvisorDetailClick: (AdvisorVO) -> Unit = {},
    inlineDetail: Boolean = false,
) {
    val adv = advisorStore.advisors
    // The page count is read through a lambda, so the pager follows changes in the advisor list's
    // size.
    val pager = rememberPagerState { adv.size }
    // This is read only when inlineDetail is true; it drives the drawer shown after the column.
    val detailAdvisor = remember { mutableStateOf<AdvisorVO?>(null) }
    Column(
        modifier
            .height(targetHeight)
            .clip(RoundedCornerShape(24.dp))
            .background(hex(0x262626))
            .border(0.5.dp, hex(0x6B6B6B), RoundedCornerShape(24.dp))
            .padding(vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("1对1 破局服务", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (hasUnusedPaid) {
                Text(
                    "有未使用的服务",
                    color = Color.Black,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(hex(0xF5D76E))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }
        }
        BoxWithConstraints(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp),
            contentAlignment = Alignment.Center,
        ) {
            val content = AdvisorBreakthroughBoxContent(
                adv, pager, advisorStore,
                if (inlineDetail) null else onAdvisorDetailClick,
                detailAdvisor,
            )
            // content is applied to this BoxWithConstraints scope, so it runs with the box's
            // constraints as receiver.
            content(this)
        }
        val label = if (isInService) "回到服务" else "开始破局"
        Box(
            Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(25.dp))
                .background(Color.White)
                .clickable {
                    // gated is checked first, so a gated tap never reaches onBreakthroughClick.
                    if (gated) {
                        onGatedClick()
                    } else {
                        // getOrNull covers an empty list or a page past the end; the callback then
                        // gets three nulls.
                        val a = adv.getOrNull(pager.currentPage)
                        onBreakthroughClick(a?.advisorId, a?.displayName, a?.avatarUrl)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(label, color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
    if (inlineDetail) {
        // onStart clears the advisor before starting, so the drawer closes in the same step.
        // Starting is offered only when not gated.
        detailAdvisor.value?.let { advisor ->
            AdvisorReviewDrawer(
                advisor = advisor,
                onDismiss = { detailAdvisor.value = null },
                onStart = {
                    detailAdvisor.value = null
                    onBreakthroughClick(advisor.advisorId, advisor.displayName, advisor.avatarUrl)
                },
                canStartActiveSession = !gated,
            )
        }
    }
}

/** 顾问卡片：头像、名字、在线状态、头衔、评分与服务人数、标签。 */
@Composable
fun AdvisorCard(advisor: AdvisorVO, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(20.dp))
            .background(hex(0x333333))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(16.dp)).background(hex(0x1A1A1A))) {
            // The card image is preferred, with the avatar as fallback. A null or empty URL draws
            // no image and leaves the dark box.
            val image = advisor.cardImageUrl ?: advisor.avatarUrl
            if (!image.isNullOrEmpty()) RemoteImage(image, Modifier.fillMaxSize())
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                advisor.displayName ?: "顾问",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (advisor.uiOnline) hex(0x34C759) else hex(0x7B7B7B)),
            )
            Text(if (advisor.uiOnline) "在线" else "离线", color = hex(0xB8B8B8), fontSize = 12.sp)
        }
        Text(advisor.uiRole, color = hex(0xD9D9D9), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("评分 ${advisor.uiRating}", color = Color.White, fontSize = 12.sp)
            // An empty served text and a null good-rate text are each left out of the row.
            if (advisor.uiServed.isNotEmpty()) Text(advisor.uiServed, color = Color.White, fontSize = 12.sp)
            advisor.goodRateText?.let { Text(it, color = Color.White, fontSize = 12.sp) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // At most four tags are shown; any beyond that are dropped.
            advisor.uiTags.take(4).forEach { tag ->
                Text(
                    tag,
                    color = hex(0xD9D9D9),
                    fontSize = 10.sp,
                    maxLines = 1,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(hex(0xDBDBDB, 0.2f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
    }
}
