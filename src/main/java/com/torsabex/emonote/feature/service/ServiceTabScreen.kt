/*
 * Builds the service tab: an advisor block sized to the screen, with overlays stacked on top of it
 * (advisor drawer, diary picker, in-stack diary editor, purchase flow and minor gate), each driven
 * by local remember state. Clicking the block either returns to the current service window or
 * stores the picked advisor, loads pickable diaries and opens the picker. A pick sets one of two
 * ids, which opens ServiceWriteHost; its purchase callback clears those ids and opens
 * ServicePurchaseFlow, and a successful purchase starts a service with the stored advisor and
 * diary id. Every overlay hides or restores the bottom bar through mainVM.setTabHidden, which they
 * all share.
 */
package com.torsabex.emonote.feature.service

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.SceneRefreshGate
import com.torsabex.emonote.core.identity.rememberMinorProtectionGateState
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.feature.common.MinorBlockedGate
import com.torsabex.emonote.feature.diary.AuthStoreEntryPoint
import com.torsabex.emonote.feature.diary.DiaryWriteScreen
import com.torsabex.emonote.feature.diary.data.DiaryDTO
import com.torsabex.emonote.feature.main.MainTab
import com.torsabex.emonote.feature.main.MainViewModel
import com.torsabex.emonote.feature.service.data.AdvisorVO
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.delay

/** 服务 Tab：顾问突破区块、顾问详情抽屉、日记选择、栈内写日记与购买流程。 */
@Composable
fun ServiceTabScreen(model: ServiceViewModel = hiltViewModel()) {
    // mainVM supplies the selected tab that gates loading and polling, and the setTabHidden toggle
    // used by each overlay below.
    val mainVM: MainViewModel = hiltViewModel()
    val selected by mainVM.selected.collectAsState()
    val ui by model.ui.collectAsState()
    val callState by model.callState.collectAsState()
    // Tab 选中且 SERVICE_STATE 标脏时才重新加载
    LifecycleResumeEffect(selected) {
        if (selected == MainTab.SERVICE &&
            SceneRefreshGate.isStale(DataDomain.SERVICE_STATE)
        ) model.load()
        onPauseOrDispose { }
    }

    // 可恢复判定含 in_service 与 paused；通话进行中或服务窗口存在也视为服务中
    val entry = ui.entry
    // With a null entry both comparisons are false, so a missing entry never counts as resumable.
    val resumablePhase = (entry?.resumablePhase == "in_service" ||
        entry?.resumablePhase == "paused")
    // Any one signal is enough. With entry null, call phase NONE and no service window, the result
    // is false and a click on the block starts the picker flow.
    val isInService = resumablePhase ||
        callState.phase != CallPhase.NONE ||
        model.callController.hasServiceWindow

    var detailAdvisor by remember { mutableStateOf<AdvisorVO?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    var pickedAdvisorId by remember { mutableStateOf<Long?>(null) }
    var pickedAdvisorName by remember { mutableStateOf<String?>(null) }
    var pickedAdvisorAvatar by remember { mutableStateOf<String?>(null) }
    val advisorStore = rememberAdvisorStore()
    val minorGateState = rememberMinorProtectionGateState()
    val context = LocalContext.current
    // Read once, when first composed; later recompositions reuse the captured value.
    val isLoggedIn = remember {
        EntryPointAccessors.fromApplication(context.applicationContext, AuthStoreEntryPoint::class.java)
            .authStore().isLoggedIn
    }
    // serviceGated routes block clicks to onGatedClick, and systemTriggered later decides whether
    // the gate asks for real-name verification.
    val serviceGated = minorGateState.isBlocked()
    val serviceGatedSystem = minorGateState.systemTriggered
    var minorGateVisible by remember { mutableStateOf(false) }
    // 顾问列表：Tab 选中时拉取，之后每 15s 轮询；通话进行中跳过刷新
    LaunchedEffect(selected) {
        // The effect is keyed on selected, so switching tabs cancels the polling loop; on other
        // tabs it returns before any refresh.
        if (selected != MainTab.SERVICE) return@LaunchedEffect
        advisorStore.refresh()
        while (true) {
            delay(15_000L)
            // Each 15 s tick refreshes only while the call controller reports no active call.
            if (!model.callController.state.value.active) advisorStore.refresh()
        }
    }
    val density = LocalDensity.current
    // 栈内写日记的两个入口：已有日记 id / 目标文件夹 id
    val stackWriteDiaryId = remember { mutableStateOf<Long?>(null) }
    val stackWriteFolderId = remember { mutableStateOf<Long?>(null) }
    // 购买流程开关与购买回调带回的 id
    var showPurchase by remember { mutableStateOf(false) }
    // Keeps the diary id handed back by the editor so the purchase flow and the later startService
    // call can use it.
    var pendingPurchaseDiaryId by remember { mutableStateOf<Long?>(null) }

    Box(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .background(AppColor.loginBackground),
    ) {
        // 服务窗口打开且未最小化时隐藏突破区块
        if (!model.callController.hasServiceWindow || callState.minimized) {
            BoxWithConstraints(Modifier.fillMaxSize().align(Alignment.Center)) {
                val blockWidth = maxWidth - 60.dp
                // Example: maxWidth 360dp gives blockWidth 300dp and an ideal height of about
                // 598dp (300 × 682 / 342).
                val idealBlockHeight = blockWidth * 682f / 342f
                val blockTopGap = 28.dp
                val tabBarFootprint = 120.dp
                val availableBlockHeight = maxHeight - blockTopGap - tabBarFootprint
                // With maxHeight 700dp, available is 552dp, so 552dp is used. With maxHeight
                // 350dp, available is 202dp and the 0.8 × width floor raises it to 240dp.
                val blockHeight = if (idealBlockHeight > availableBlockHeight)
                    availableBlockHeight.coerceAtLeast(blockWidth * 0.8f)
                else idealBlockHeight
            // The same gap and tab-bar footprint are applied as padding, and the box is
            // bottom-aligned so the block sits just above the tab bar.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 30.dp)
                    .padding(top = blockTopGap)
                    .padding(bottom = tabBarFootprint)
                    .align(Alignment.BottomCenter),
            ) {
            AdvisorBreakthroughBlock(
                hasUnusedPaid = (entry?.hasUnusedPaidService == true) && !isInService,
                isInService = isInService,
                gated = serviceGated,
                targetHeight = blockHeight,
                onBreakthroughClick = { advisorId, advisorName, advisorAvatar ->
                    if (isInService) {
                        // 服务中只回到服务窗口，不再起新会话
                        model.returnToServiceWindow()
                    } else {
                        // The advisor is stored for the picker, purchase and startService steps
                        // that follow, because the click lambda itself is gone once the picker
                        // opens.
                        pickedAdvisorId = advisorId
                        pickedAdvisorName = advisorName
                        pickedAdvisorAvatar = advisorAvatar
                        // Requested before the sheet opens, so pickGroups is filling by the time
                        // the picker collects it.
                        model.loadPickDiaries()
                        showPicker = true
                    }
                },
                onGatedClick = { minorGateVisible = true },
                advisorStore = advisorStore,
                modifier = Modifier.fillMaxWidth(),
                onAdvisorDetailClick = { detailAdvisor = it },
                false,
            )
            }
            }
        }
    }

    // The drawer's start path calls startService with a null diary id, unlike the purchase path.
    detailAdvisor?.let { advisor ->
        // 系统返回键只关本抽屉
        BackHandler { detailAdvisor = null }
        // 详情打开期间隐藏底栏
        DisposableEffect(Unit) {
            // Keyed on Unit: this hides the bar when the drawer enters composition and restores it
            // when detailAdvisor becomes null.
            mainVM.setTabHidden(true)
            onDispose { mainVM.setTabHidden(false) }
        }
        AdvisorReviewDrawer(
            advisor = advisor,
            onDismiss = { detailAdvisor = null },
            onStart = {
                detailAdvisor = null
                model.startService(advisor.advisorId, null, advisorName = advisor.displayName, advisorAvatarUrl = advisor.avatarUrl)
            },
            canStartActiveSession = entry?.hasUnusedPaidService == true,
        )
    }

    if (showPicker) {
        // 日记选择期间隐藏底栏，系统返回键只关弹窗
        DisposableEffect(Unit) {
            // The bar is hidden for as long as the picker is in composition and comes back as soon
            // as showPicker turns false.
            mainVM.setTabHidden(true)
            onDispose { mainVM.setTabHidden(false) }
        }
        BackHandler { showPicker = false }
        val folderGroups by model.pickGroups.collectAsState()
        DiaryServicePickerSheet(
            groups = folderGroups,
            onDismiss = { showPicker = false },
            // 选中已有日记：按日记 id 进入栈内写日记
            onPick = { showPicker = false; stackWriteDiaryId.value = it },
            // 选中文件夹：按文件夹 id 进入栈内写日记
            onNewDiary = { stackWriteFolderId.value = it; showPicker = false },
        )
    }

    // 栈内写日记：隐藏底栏，返回键关闭；外层铺满底色
    if (stackWriteDiaryId.value != null || stackWriteFolderId.value != null) {
        // Runs once each time the editor enters composition. The bar is restored by onBack and the
        // back key. The purchase effect below also sets it from showPurchase whenever that flag
        // changes.
        LaunchedEffect(Unit) { mainVM.setTabHidden(true) }
        // Back clears both ids, which removes this branch, and brings the bar back.
        BackHandler { stackWriteDiaryId.value = null; stackWriteFolderId.value = null; mainVM.setTabHidden(false) }
        Box(Modifier.fillMaxSize().background(AppColor.loginBackground)) {
            // onPurchase does not restore the bar itself; setting showPurchase to true keeps it
            // hidden through the effect below.
            ServiceWriteHost(
                diaryId = stackWriteDiaryId.value,
                folderId = stackWriteFolderId.value,
                onBack = { stackWriteDiaryId.value = null; stackWriteFolderId.value = null; mainVM.setTabHidden(false) },
                // 购买：关闭写日记，记下 id 并打开购买流程
                onPurchase = { did ->
                    stackWriteDiaryId.value = null; stackWriteFolderId.value = null
                    pendingPurchaseDiaryId = did
                    showPurchase = true
                },
                getDiary = model::getDiary,
            )
        }
    }
    // 购买流程开关变化时同步底栏隐藏
    LaunchedEffect(showPurchase) { mainVM.setTabHidden(showPurchase) }
    // The effect just above also runs on first composition with false, which shows the bar.
    // Closing the flow sets showPurchase to false and brings it back.
    if (showPurchase) ServicePurchaseFlow(
        isLoggedIn = isLoggedIn,
        diaryId = pendingPurchaseDiaryId,
        advisorId = pickedAdvisorId,
        checkHasUnused = model::checkHasUnusedPaidService,
        onEnterService = {
            showPurchase = false
            // 购买成功后用已选顾问开启会话
            model.startService(pickedAdvisorId, pendingPurchaseDiaryId, advisorName = pickedAdvisorName, advisorAvatarUrl = pickedAdvisorAvatar)
        },
        onClose = { showPurchase = false },
    )

    // The gate is controlled only by minorGateVisible, which the gated block click sets, and its
    // content slot is empty.
    MinorBlockedGate(
        enabled = minorGateVisible,
        realNameRequired = serviceGatedSystem,
        onDismiss = { minorGateVisible = false },
    ) { }
}

/** 服务 Tab 内写日记：有 diaryId 时先拉取日记再渲染，拉取中显示加载圈。 */
@Composable
private fun ServiceWriteHost(
    diaryId: Long?,
    folderId: Long?,
    onBack: () -> Unit,
    onPurchase: (Long) -> Unit,
    getDiary: suspend (Long) -> DiaryDTO,
) {
    // Keyed on diaryId, so a new id resets both dto and loaded and starts a fresh fetch.
    var dto by remember(diaryId) { mutableStateOf<DiaryDTO?>(null) }
    // 拉取完成标记：失败也置 true，避免拉取失败时反复重拉
    var loaded by remember(diaryId) { mutableStateOf(false) }
    LaunchedEffect(diaryId) {
        // A null id means a new diary from a folder, so there is nothing to fetch.
        if (diaryId == null || loaded) return@LaunchedEffect
        // On failure the error is logged and dto stays null.
        runCatching { getDiary(diaryId) }
            .onSuccess { dto = it }
            .onFailure { Log.e("ServiceWriteHost", "getDiary($diaryId) failed", it) }
        // Set after both success and failure, so a failed fetch falls through to the blank editor
        // instead of spinning forever.
        loaded = true
    }
    // DiaryWriteScreen 的购买回调只转发首个 id（日记 id）
    val boundOnPurchase = remember(onPurchase) {
        { diaryId: Long, _: Long -> onPurchase(diaryId) }
    }
    // A local copy lets the delegated dto be smart-cast to non-null.
    val d = dto
    // Example: diaryId 5 shows the spinner while fetching, then the filled editor on success or
    // the blank editor on failure. A folderId with a null diaryId goes straight to the blank
    // editor.
    if (d != null) {
        // 未指定 folderId 时用日记自身的文件夹
        DiaryWriteScreen(
            categoryId = folderId ?: d.folderId, diaryId = diaryId,
            title = d.title ?: "", content = d.content ?: "", contentRich = d.contentRich,
            hasMirror = d.mirrorLocked == true || !d.mirrorReport.isNullOrEmpty(),
            mirrorUsed = d.mirrorUsed == 1,
            mirrorReport = d.mirrorReport,
            hiding = true, onBack = onBack, onPurchase = boundOnPurchase,
            displayModifiedAt = d.displayModifiedAt,
        )
    } else if (diaryId != null && !loaded) {
        // 拉取中
        Box(
            Modifier.fillMaxSize().background(AppColor.loginBackground),
            contentAlignment = Alignment.Center,
        ) {
            // Shown only while an id is set and its fetch has not yet finished.
            CircularProgressIndicator(color = Color.White)
        }
    } else {
        // 无日记内容：新写，或拉取失败
        DiaryWriteScreen(
            categoryId = folderId,
            diaryId = diaryId,
            hiding = true,
            onBack = onBack,
            onPurchase = boundOnPurchase,
        )
    }
}
