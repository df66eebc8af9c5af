package com.torsabex.emonote.feature.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.zIndex
import androidx.hilt.navigation.compose.hiltViewModel
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.archive.ArchiveScreen
import com.torsabex.emonote.feature.main.MainViewModel
import com.torsabex.emonote.feature.service.ServiceReportsScreen
import com.torsabex.emonote.feature.settings.SettingsScreen

/** Pages the profile tab opens over itself. */
private enum class ProfilePage { HOME, SETTINGS, AGENT, ARCHIVE, REPORTS }

/**
 * 我的：身份（昵称、UID）、统计、会员徽章与权益卡、服务行动指南卡片组，
 * 以及进入设置、关系档案、服务报告、代理申请的入口。
 */
@Composable
fun ProfileScreen(model: ProfileViewModel = hiltViewModel()) {
    var page by remember { mutableStateOf(ProfilePage.HOME) }
    // The handler exists only off HOME, so a system back on the home page goes to whatever handler
    // lies outside this screen.
    if (page != ProfilePage.HOME) BackHandler { page = ProfilePage.HOME }
    // Each page replaces ProfileHome instead of stacking over it. Leaving HOME therefore drops its
    // remembered state: the deck is collapsed and the card is closed on return.
    when (page) {
        ProfilePage.SETTINGS -> SettingsScreen(
            onBack = { page = ProfilePage.HOME },
            onSignOut = { model.signOut() },
        )
        ProfilePage.AGENT -> {
            // The agent page's bottom button sits where the tab bar floats: the bar hides while it shows.
            val main: MainViewModel = hiltViewModel()
            // onDispose shows the tab bar again whether the page is left by back, by its own back
            // button, or by the screen leaving composition.
            DisposableEffect(Unit) { main.setTabHidden(true); onDispose { main.setTabHidden(false) } }
            AgentApplyScreen(onBack = { page = ProfilePage.HOME })
        }
        ProfilePage.ARCHIVE -> ArchiveScreen(onBack = { page = ProfilePage.HOME })
        ProfilePage.REPORTS -> ServiceReportsScreen(onBack = { page = ProfilePage.HOME })
        ProfilePage.HOME -> ProfileHome(model, onOpen = { page = it })
    }
}

@Composable
private fun ProfileHome(model: ProfileViewModel, onOpen: (ProfilePage) -> Unit) {
    val nickname by model.nickname.collectAsState()
    val uid by model.uid.collectAsState()
    val stats by model.stats.collectAsState()
    val membership by model.membership.collectAsState()
    val guides by model.guides.collectAsState()
    val newKeys by model.newGuideKeys.collectAsState()
    var expanded by remember { mutableStateOf(false) }
    // The card previews this tier; null = card closed, "" = the user's own tier.
    var cardTier by remember { mutableStateOf<String?>(null) }
    // Holds dp as a plain Float. It stays 0 until the header is first measured, so the deck's
    // first frame has no top inset.
    val headerHeight = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current

    Box(Modifier.fillMaxSize().background(hex(0xF7F7F7))) {
        // Above the guide deck while it is collapsed: the deck's drag area spans the whole page
        // and would otherwise take the header's taps.
        Column(
            Modifier
                .zIndex(if (expanded) 0f else 1f)
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 21.dp)
                .onSizeChanged { headerHeight.floatValue = with(density) { it.height.toDp().value } },
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(nickname.orEmpty(), color = hex(0x010101), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("UID: ${uid.orEmpty()}", color = hex(0x7B7B7B), fontSize = 12.sp)
                }
                Text(
                    "设置",
                    color = hex(0x010101),
                    fontSize = 14.sp,
                    modifier = Modifier.clickable { onOpen(ProfilePage.SETTINGS) }.padding(8.dp),
                )
            }
            // The badge appears only once membership has loaded. A tap opens the card on the
            // user's own tier ("" below), and a stacked tap previews the "star" tier.
            membership?.let { status ->
                MembershipBadge(
                    status = status,
                    onClick = { cardTier = "" },
                    onStackedClick = { cardTier = "star" },
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                StatItem("日记", stats.diaryCount)
                StatItem("日记本", stats.folderCount)
                StatItem("使用天数", stats.usedDays)
                StatItem("服务次数", stats.serviceCount)
            }
            Row(Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                EntryChip("关系档案", Modifier.weight(1f)) { onOpen(ProfilePage.ARCHIVE) }
                EntryChip("服务报告", Modifier.weight(1f)) { onOpen(ProfilePage.REPORTS) }
                EntryChip("成为代理", Modifier.weight(1f)) { onOpen(ProfilePage.AGENT) }
            }
        }
        ServiceGuideCarousel(
            items = guides,
            topInset = headerHeight.floatValue,
            expanded = expanded,
            onExpandedChange = { open, key ->
                expanded = open
                model.setExpanded(open)
                if (open) model.markGuideSeen(key)
            },
            newKeys = newKeys,
        )
    }
    // The state-delegated properties cannot be smart-cast, so they are copied to locals for the
    // null checks.
    val status = membership
    val tier = cardTier
    if (status != null && tier != null) {
        Dialog(onDismissRequest = { cardTier = null }) {
            MembershipCardView(
                status = status,
                previewTier = tier.ifEmpty { null },
                onClose = { cardTier = null },
            )
        }
    }
}

@Composable
private fun StatItem(label: String, value: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toString(), color = hex(0x010101), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, color = hex(0x7B7B7B), fontSize = 12.sp)
    }
}

@Composable
private fun EntryChip(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = hex(0x010101), fontSize = 14.sp)
    }
}
