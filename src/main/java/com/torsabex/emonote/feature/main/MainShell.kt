/*
 * Builds the main screen: three tab pages stacked in one full-screen Box, a floating tab bar near
 * the bottom, and a service overlay on top. MainShell reads the selected tab, the bar-hidden flag
 * and the guide badge keys from MainViewModel as Compose state, and recomposes when any of them
 * changes. Page keeps every tab composed and only changes which one is drawn and reachable, so
 * switching tabs does not recreate page content. FloatingTabBar picks one of two looks depending
 * on whether the profile tab is selected, and each item fades its own highlight pill in or out.
 */
package com.torsabex.emonote.feature.main

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.torsabex.emonote.R
import com.torsabex.emonote.app.RootViewModel
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.profile.ProfileViewModel
import com.torsabex.emonote.feature.service.CallOverlayHost

/**
 * Root of the main screen. Children of the outer Box are drawn in declaration order at equal
 * zIndex, so the tab bar sits above the pages and CallOverlayHost sits above both.
 */
@Composable
fun MainShell(model: MainViewModel = hiltViewModel()) {
    val selected by model.selected.collectAsState()
    val tabHidden by model.tabHidden.collectAsState()
    val profileModel: ProfileViewModel = hiltViewModel()
    // 每次回到前台（resume）时刷新个人页数据。
    LifecycleResumeEffect(profileModel) {
        profileModel.onForegroundResume()
        // LifecycleResumeEffect requires its block to end with onPauseOrDispose, so an empty
        // handler is still needed even though nothing is undone on pause.
        onPauseOrDispose { /* no-op */ }
    }
    // 服务通信有活动窗口时，点第二个按钮恢复通话页，而不是切到服务 tab。
    val callController = hiltViewModel<RootViewModel>().callController
    // Only emptiness is checked below: any number of keys produces the same single red dot on the
    // profile tab.
    val guideBadgeKeys by model.guideBadgeKeys.collectAsState()
    // BottomCenter only affects the tab bar; the pages fill the whole Box, so their position does
    // not depend on it.
    Box(
        Modifier
            .fillMaxSize()
            .background(AppColor.loginBackground), 
        contentAlignment = Alignment.BottomCenter
    ) {
        // 三页同时保留在组合中，由 alpha/zIndex 切换可见页。
        Page(selected == MainTab.DIARY) { DiaryTabContent() }
        // Each page gets its own visibility flag, so exactly one of the three is visible for any
        // value of selected.
        Page(selected == MainTab.SERVICE) { ServiceTabContent() }
        Page(selected == MainTab.PROFILE) { ProfileTabContent() }
        // Animates between 0dp and 140dp over 400ms. The value is applied inside graphicsLayer, so
        // the bar keeps its layout slot and is only drawn and hit-tested at the shifted position.
        // 140dp exceeds the bar's 50dp height plus its 42dp bottom padding.
        val tabOffset by animateDpAsState(
            targetValue = if (tabHidden) 140.dp else 0.dp,
            animationSpec = tween(400),
            label = "tabbar"
        )
        // 悬浮 TabBar，tabHidden 时向下平移移出屏幕。
        FloatingTabBar(
            selected = selected,
            onSelect = { tab ->
                if (tab == MainTab.SERVICE && callController.hasServiceWindow) callController.restore() else model.select(tab)
            },
            hasBadge = guideBadgeKeys.isNotEmpty(),
            modifier = Modifier
                .navigationBarsPadding()
                .padding(bottom = 42.dp)
                .graphicsLayer { translationY = tabOffset.toPx() }
        )
        // 服务窗口（通话页 / 悬浮球）盖在各页与底栏之上。
        CallOverlayHost(onTabSelected = model::select)
    }
}

/**
 * Wraps one tab page. A hidden page stays composed and laid out, keeping its state, but gets
 * zIndex -1 so the visible page at 0 draws above it, and alpha 0 so nothing of it is drawn.
 */
@Composable
private fun Page(visible: Boolean, content: @Composable () -> Unit) {
    // 隐藏页清空语义节点，并在上层盖一层指针输入遮罩，挡住对隐藏页的触摸。
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(if (visible) 0f else -1f)
            .alpha(if (visible) 1f else 0f)
    ) {
        // The semantics are cleared on this inner Box, not the outer one, so the blocking Box
        // below is not inside the cleared subtree.
        Box(
            Modifier.fillMaxSize().then(
                if (!visible) Modifier.clearAndSetSemantics { } else Modifier
            )
        ) {
            content()
        }
        // Added only while the page is hidden. zIndex(1f) places it above the content Box within
        // this page's own Box.
        if (!visible) {
            Box(
                Modifier.fillMaxSize().zIndex(1f).pointerInput(Unit) {
                    awaitPointerEventScope { }
                }
            )
        }
    }
}

/**
 * 悬浮 TabBar。
 *
 * 个人页选中时用白底、圆角阴影的样式，其余页用半透明灰底的样式。
 * 三个 item 按 SpaceBetween 排列；hasBadge 时个人 tab 右上角显示红点角标。
 */
@Composable
fun FloatingTabBar(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    hasBadge: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Fixed 250x50dp. After 4dp horizontal padding on each side the Row is 242dp wide; three 69dp
    // items take 207dp, so SpaceBetween leaves two gaps of 17.5dp each.
    Box(
        modifier
            .width(250.dp)
            .height(50.dp),
        contentAlignment = Alignment.TopStart
    ) { 
        // The two branches build separate item composables. When selection moves to or from
        // PROFILE, the new branch's items start fresh, and animateFloatAsState starts at its
        // target value, so the pill appears without a fade. Moving between DIARY and SERVICE stays
        // in one branch and fades.
        if (selected == MainTab.PROFILE) {
            Row(
                Modifier
                    .matchParentSize()
                    .shadow(
                        elevation = 8.dp,
                        shape = RoundedCornerShape(25.dp),
                        clip = false,
                        ambientColor = Color.Black.copy(alpha = 0.06f),
                        spotColor = Color.Black.copy(alpha = 0.12f)
                    )
                    .clip(RoundedCornerShape(25.dp))
                    .background(Color.White)
                    .padding(horizontal = 4.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Only the diary icon is nudged 1.4dp left. The same offset is passed in the other
                // branch, so the icon keeps its position across styles.
                ProfileTabItem(
                    icon = R.drawable.ic_tab_diary,
                    selected = selected == MainTab.DIARY,
                    offset = (-1.4).dp,
                    onClick = { onSelect(MainTab.DIARY) }
                )
                ProfileTabItem(
                    icon = R.drawable.ic_tab_service,
                    selected = selected == MainTab.SERVICE,
                    onClick = { onSelect(MainTab.SERVICE) }
                )
                ProfileTabItem(
                    icon = R.drawable.ic_tab_profile,
                    selected = selected == MainTab.PROFILE,
                    showBadge = hasBadge,
                    onClick = { onSelect(MainTab.PROFILE) }
                )
            }
        } else {
            // CircleShape on a 250x50dp box gives fully rounded ends of radius 25dp, which matches
            // the 25dp corner radius used in drawBehind.
            Row(
                Modifier
                    .matchParentSize()
                    .clip(CircleShape)
                    .background(0xDBDBDBL.hex(0.2f))
                    .drawBehind {
                        // Fills the whole bar with 20% black on top of the background colour.
                        drawRoundRect(
                            Color.Black.copy(alpha = 0.2f),
                            cornerRadius = CornerRadius(25.dp.toPx())
                        )
                        // Thin 0.2dp outline in 20% grey around the same rounded rectangle.
                        drawRoundRect(
                            Color(0xFF6B6B6B).copy(alpha = 0.2f),
                            cornerRadius = CornerRadius(25.dp.toPx()),
                            style = Stroke(0.2.dp.toPx())
                        )
                    }
                    .padding(horizontal = 4.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                DarkTabItem(
                    icon = R.drawable.ic_tab_diary,
                    selected = selected == MainTab.DIARY,
                    offset = (-1.4).dp,
                    onClick = { onSelect(MainTab.DIARY) }
                )
                DarkTabItem(
                    icon = R.drawable.ic_tab_service,
                    selected = selected == MainTab.SERVICE,
                    onClick = { onSelect(MainTab.SERVICE) }
                )
                DarkTabItem(
                    icon = R.drawable.ic_tab_profile,
                    selected = selected == MainTab.PROFILE,
                    showBadge = hasBadge,
                    onClick = { onSelect(MainTab.PROFILE) }
                )
            }
        }
    }
}

/**
 * One item of the light style. indication = null removes the ripple. The remembered interaction
 * source keeps the same instance across recompositions.
 */
@Composable
private fun ProfileTabItem(
    icon: Int,
    selected: Boolean,
    offset: Dp = 0.dp,
    showBadge: Boolean = false,
    onClick: () -> Unit
) {
    // Fades the pill over 250ms whenever selected flips. Only the pill fades; the icon is drawn
    // the same way either way.
    val pillAlpha by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = tween(250),
        label = "pillAlpha"
    )
    val source = remember { MutableInteractionSource() }
    Box(
        Modifier
            .width(69.dp)
            .height(40.dp)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
    ) {
        Box(
            Modifier
                .matchParentSize()
                .clip(RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Once an unselected item's fade reaches 0, the pill Box leaves the composition
            // entirely instead of drawing at zero alpha.
            if (pillAlpha > 0f) {
                Box(
                    Modifier
                        .matchParentSize()
                        .graphicsLayer { alpha = pillAlpha }
                        .drawBehind {
                            // Base pill fill. A corner radius of height / 2 gives fully round
                            // ends: 20dp for the 40dp item, matching the 20dp clip above.
                            drawRoundRect(
                                Color(0xFFEDEDED),
                                cornerRadius = CornerRadius(size.height / 2f)
                            )
                            // Radial shading centred in the pill with a radius of half its height
                            // (20dp). It starts at 6% black and fades to transparent at 60% of
                            // that radius, about 12dp from the centre.
                            drawRoundRect(
                                brush = Brush.radialGradient(
                                    0.00f to Color.Black.copy(alpha = 0.06f),
                                    0.60f to Color.Transparent,
                                    radius = size.height * 0.5f,
                                ),
                                cornerRadius = CornerRadius(size.height / 2f)
                            )
                            // A 1.2dp rim whose opacity varies around the pill. A sweep gradient
                            // starts at the 3 o'clock direction and runs clockwise, so the 25%
                            // peaks at 0.125 and 0.625 fall at roughly 45° and 225°: lower right
                            // and upper left.
                            drawRoundRect(
                                brush = Brush.sweepGradient(
                                    0.000f to Color.Black.copy(alpha = 0.06f),
                                    0.125f to Color.Black.copy(alpha = 0.25f),
                                    0.250f to Color.Black.copy(alpha = 0.06f),
                                    0.500f to Color.Black.copy(alpha = 0.06f),
                                    0.625f to Color.Black.copy(alpha = 0.25f),
                                    0.750f to Color.Black.copy(alpha = 0.06f),
                                    1.000f to Color.Black.copy(alpha = 0.06f),
                                ),
                                cornerRadius = CornerRadius(size.height / 2f),
                                style = Stroke(1.2.dp.toPx())
                            )
                        }
                )
            }
            // Null content description marks the icon as decorative. The offset moves only the
            // icon, not the pill or the click area.
            Icon(
                painterResource(icon), null, 
                Modifier
                    .offset(x = offset)
                    .size(22.dp), 
                tint = Color(0xFF333333) 
            )
        }
        // The badge is placed from the item's top-left corner, outside the clipped Box, so it is
        // not cut by the pill's rounded clip.
        if (showBadge) {
            // This reads the Configuration, not a Density, so the value is the screen width in dp.
            val configuration = LocalConfiguration.current
            // Scale follows screen width, limited to 0.82–1.18. Example: a 360dp-wide screen gives
            // 360/402 ≈ 0.896, so the dot sits at x ≈ 45.2dp, y ≈ 5.4dp with a diameter of about
            // 7.2dp. A 320dp screen computes 0.796, which is clamped up to 0.82.
            val scale = (configuration.screenWidthDp / 402f).coerceIn(0.82f, 1.18f)
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .offset(x = (50.5f * scale).dp, y = (6.0f * scale).dp) 
                    .size((8 * scale).dp) 
                    .clip(CircleShape)
                    .background(0xFF3B30L.hex())
            )
        }
    }
}

/**
 * Dark-style twin of ProfileTabItem with the same size, click handling, fade and badge geometry.
 * It differs only in pill colours and icon tint. CircleShape on 69x40dp gives the same 20dp-radius
 * ends as the light item's clip.
 */
@Composable
private fun DarkTabItem(
    icon: Int,
    selected: Boolean,
    offset: Dp = 0.dp,
    showBadge: Boolean = false,
    onClick: () -> Unit
) {
    val pillAlpha by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = tween(250),
        label = "pillAlpha"
    )
    val source = remember { MutableInteractionSource() }
    Box(
        Modifier
            .width(69.dp)
            .height(40.dp)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
    ) {
        Box(
            Modifier
                .matchParentSize()
                .clip(CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (pillAlpha > 0f) {
                Box(
                    Modifier
                        .matchParentSize()
                        .graphicsLayer { alpha = pillAlpha }
                        .drawBehind {
                            // Solid grey base under the white shading layers.
                            drawRoundRect(
                                Color(0xFF6B6B6B),
                                cornerRadius = CornerRadius(size.height / 2f)
                            )
                            // Same radial geometry as the light pill, but with a white 18% glow
                            // that fades to transparent.
                            drawRoundRect(
                                brush = Brush.radialGradient(
                                    0.00f to Color.White.copy(alpha = 0.18f),
                                    0.60f to Color.Transparent,
                                    radius = size.height * 0.5f,
                                ),
                                cornerRadius = CornerRadius(size.height / 2f)
                            )
                            // Same sweep stop positions as the light rim, so the highlights sit at
                            // the same corners, here in white peaking at 95% opacity.
                            drawRoundRect(
                                brush = Brush.sweepGradient(
                                    0.000f to Color.White.copy(alpha = 0.12f),
                                    0.125f to Color.White.copy(alpha = 0.95f),
                                    0.250f to Color.White.copy(alpha = 0.12f),
                                    0.500f to Color.White.copy(alpha = 0.12f),
                                    0.625f to Color.White.copy(alpha = 0.95f),
                                    0.750f to Color.White.copy(alpha = 0.12f),
                                    1.000f to Color.White.copy(alpha = 0.12f),
                                ),
                                cornerRadius = CornerRadius(size.height / 2f),
                                style = Stroke(1.2.dp.toPx())
                            )
                        }
                )
            }
            // White tint so the icon stays visible on the translucent dark bar.
            Icon(
                painterResource(icon), null, 
                Modifier
                    .offset(x = offset)
                    .size(22.dp), 
                tint = Color.White
            )
        }
        // The badge uses the same formula and offsets as the light item, so the dot does not move
        // when the bar switches style.
        if (showBadge) {
            val configuration = LocalConfiguration.current
            val scale = (configuration.screenWidthDp / 402f).coerceIn(0.82f, 1.18f)
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .offset(x = (50.5f * scale).dp, y = (6.0f * scale).dp) 
                    .size((8 * scale).dp) 
                    .clip(CircleShape)
                    .background(0xFF3B30L.hex())
            )
        }
    }
}
