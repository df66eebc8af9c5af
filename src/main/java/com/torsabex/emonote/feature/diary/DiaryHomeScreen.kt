/*
 * Draws the diary home: a header with an archive button and a search bar, then a two-column grid
 * of folder cards that ends with a create card, with full-screen layers composed after it. Each
 * layer is opened and closed by a remembered local flag or nullable value, and any of them being
 * set hides the tab bar through the view model. The view model supplies the ui state and a pending
 * mirror diary id, and receives calls for loading, renaming, locking, covers, deleting and
 * creating folders. A pending mirror id closes every other layer, opens that diary in the write
 * screen and is then consumed. Layers composed later in the function draw over earlier ones, so a
 * diary opened from search sits above an open folder.
 */
package com.torsabex.emonote.feature.diary

import android.app.Activity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.torsabex.emonote.R
import com.torsabex.emonote.core.biometric.BiometricAuth
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.feature.archive.ArchiveScreen
import com.torsabex.emonote.feature.diary.data.DiaryDTO
import com.torsabex.emonote.feature.invite.InvitePopup
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns all navigation state of the home tab locally, so nothing survives leaving this composable
 * except what the view model holds.
 */
@Composable
fun DiaryHomeScreen(
    model: DiaryHomeViewModel = hiltViewModel(),
) {
    val ui by model.ui.collectAsState()
    val isConnected by model.networkMonitor.isConnected.collectAsState()
    val pendingMirror by model.pendingMirrorDiaryId.collectAsState()
    val scope = rememberCoroutineScope()
    // Cleared on each search open so a new search starts without the previous query or hits.
    val searchModel: SearchViewModel = hiltViewModel()

    // 主页回到前台时刷新文件夹列表
    LifecycleResumeEffect(Unit) {
        model.loadFolders()
        // The resume effect must end with onPauseOrDispose, and nothing needs undoing on pause.
        onPauseOrDispose { }
    }

    var creating by remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    var searchDiary by remember { mutableStateOf<DiaryDTO?>(null) }
    // Passed to DiaryWriteScreen as editKey and bumped on every open from search or mirror, so
    // reopening the same diary still changes the key.
    var searchWriteKey by remember { mutableLongStateOf(0L) }
    var searchKey by remember { mutableLongStateOf(0L) } // 每次打开搜索页 +1
    var actionDiary by remember { mutableStateOf<DiaryUi?>(null) }
    var showArchive by remember { mutableStateOf(false) }
    var showInvite by remember { mutableStateOf(false) }
    var openedFolder by remember { mutableStateOf<DiaryUi?>(null) }
    // Holds 47 until Header reports the measured search bar position, then becomes the search
    // screen's top padding so its field lines up with the home bar.
    var searchBarYDp by remember { mutableFloatStateOf(47f) }
    // 引导结束后自动创建并进入的文件夹
    var autoEnterFolderId by remember { mutableStateOf<Long?>(null) }
    // For example, creating = true makes this true and hides the tab bar, and it goes back to
    // false only once every layer is closed. showHomeIntro is not part of it, so the intro overlay
    // leaves the tab bar as it is.
    val sheetOpen = creating || searching || actionDiary != null || openedFolder != null || searchDiary != null || showArchive || showInvite || autoEnterFolderId != null
    // Keyed on the boolean, so switching from one layer straight to another does not rerun it.
    LaunchedEffect(sheetOpen) {
        model.setTabBarHidden(sheetOpen)
    }
    // 关闭文件夹后刷新未读标记
    LaunchedEffect(openedFolder) {
        // Also runs on first composition, because openedFolder starts as null.
        if (openedFolder == null) model.refreshUnseen()
    }
    // 自动进入的文件夹关闭后刷新列表
    LaunchedEffect(autoEnterFolderId) {
        // Also runs on first composition, alongside the resume effect's loadFolders.
        if (autoEnterFolderId == null) model.loadFolders()
    }

    // ── 首次进主页的引导（HomeIntroOverlay） ──
    val context = LocalContext.current
    val activity = context as? Activity // 拿不到不崩，解锁时直接 setLocked(false)
    // Read once, with no remember key, so a later change of user id is not picked up while this
    // screen stays composed.
    val currentUserId = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            AuthStoreEntryPoint::class.java,
        ).authStore().userId.value
    }
    var showHomeIntro by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // If the screen leaves composition during the wait, the effect is cancelled and the intro
        // is not shown.
        if (HomeIntroGate.shouldShow(context, currentUserId)) {
            delay(350) // 稍等后再确认一次
            if (HomeIntroGate.shouldShow(context, currentUserId)) showHomeIntro = true
        }
    }

    // 有待打开的镜像日记时：先收起主页上的临时页，再打开该日记并消费掉
    LaunchedEffect(pendingMirror) {
        // A null value returns at once, so the rerun after consumePendingMirror clears the id does
        // nothing.
        val id = pendingMirror ?: return@LaunchedEffect
        // Every layer is reset so the mirror diary is not covered by a folder, search page or
        // sheet drawn above it.
        creating = false; searching = false; searchDiary = null; actionDiary = null
        showArchive = false; showInvite = false; openedFolder = null; autoEnterFolderId = null
        showHomeIntro = false
        model.getDiary(id)?.let {
            searchDiary = it
            searchWriteKey += 1 // 换 key 让 DiaryWriteScreen 重新加载
        }
        // Consumed even when getDiary found nothing, so a missing diary is not retried.
        model.consumePendingMirror(id)
    }

    Box(modifier = Modifier.fillMaxSize().background(AppColor.loginBackground)) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            val density = LocalDensity.current
            // The search bar reports pixels, and they are turned into dp with the density read
            // just above.
            Header(
                onArchiveClick = { showArchive = true },
                onSearchClick = { searchModel.clear(); searching = true; searchKey += 1 },
                onSearchBarY = { px -> searchBarYDp = with(density) { px.toDp().value } },
                modifier = Modifier.padding(horizontal = 30.dp).padding(top = 8.dp),
            )

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 30.dp, top = 24.dp, end = 30.dp, bottom = 120.dp),
            ) {
                if (ui.showInviteBanner) {
                    InviteBanner(onInvite = { showInvite = true }, onDismiss = { model.dismissInviteBanner() }, modifier = Modifier.padding(bottom = 29.dp))
                }

                // 新建按钮固定追加在末尾
                val gridItems = ui.diaries + listOf<DiaryUi?>(null)
                // The null appended above is the create card. For example, 2 diaries plus null
                // give rows [a, b] and [null], while 3 diaries plus null give two full rows.
                gridItems.chunked(2).forEach { rowItems ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(22.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowItems.forEach { item ->
                            Box(modifier = Modifier.weight(1f)) {
                                // null stands for the create card, any other item is a folder.
                                if (item != null) {
                                    DiaryCard(
                                        diary = item,
                                        onMore = { actionDiary = item },
                                        onUnlock = {
                                            if (activity != null) {
                                                // A failed or cancelled check leaves the lock
                                                // unchanged.
                                                BiometricAuth.authenticate(activity, "验证身份以解锁「${item.title}」") { ok ->
                                                    if (ok) model.setLocked(item, false)
                                                }
                                            } else model.setLocked(item, false)
                                        },
                                        onClick = { openedFolder = item },
                                        hasUnseen = item.folderId != null && item.folderId in ui.foldersWithUnseen,
                                    )
                                } else {
                                    NewDiaryCard(onClick = { creating = true })
                                }
                            }
                        }
                        // Fills the empty half so a lone last card keeps half the row's width
                        // instead of stretching.
                        if (rowItems.size < 2) Spacer(Modifier.weight(1f))
                    }
                    // Added after every row, the last one included.
                    Spacer(Modifier.height(29.dp))
                }
            }
        }

        // 尚未加载过且列表为空时显示加载提示
        if (!ui.loadedOnce && ui.diaries.isEmpty()) {
            // Once loadedOnce is true, an empty list shows only the create card with no spinner.
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
            )
        }

        if (showHomeIntro) {
            // The overlay gets the context and user id so it can record its own dismissal.
            HomeIntroOverlay(
                context = context,
                userId = currentUserId,
                onDismiss = {
                    showHomeIntro = false
                    if (ui.diaries.isEmpty()) {
                        // Only a user with no folders gets a folder made and opened. The callback
                        // sets autoEnterFolderId, which shows the detail layer below, and closing
                        // it reloads the list.
                        model.autoCreateAndEnter { id -> autoEnterFolderId = id }
                    }
                },
            )
        }
    }

    // ── Full-screen overlays (each handles its own BackHandler) ──
    autoEnterFolderId?.let { id ->
        androidx.activity.compose.BackHandler { autoEnterFolderId = null }
        // Uses a fixed title and autoEnter = true, because no DiaryUi exists for this folder yet.
        DiaryDetailScreen(
            folderId = id,
            title = "EmoNote",
            onBack = { autoEnterFolderId = null },
            autoEnter = true,
        )
    }

    openedFolder?.let { open ->
        androidx.activity.compose.BackHandler { openedFolder = null }
        // Title and cover come from the card that was tapped.
        DiaryDetailScreen(
            folderId = open.folderId,
            title = open.title,
            coverUrl = open.coverUrl,
            onBack = { openedFolder = null },
        )
    }

    if (creating) {
        androidx.activity.compose.BackHandler { creating = false }
        // The layer closes right after createFolder is called, without waiting for the folder to
        // exist.
        NewFolderScreen(
            onCreate = { name, auto, uri ->
                model.createFolder(name, auto, uri)
                creating = false
            },
            onBack = { creating = false },
        )
    }

    // Fades the search page in and out over 200 ms.
    AnimatedVisibility(
        visible = searching,
        enter = fadeIn(animationSpec = androidx.compose.animation.core.tween(200)),
        exit = fadeOut(animationSpec = androidx.compose.animation.core.tween(200)),
    ) {
        if (searching) {
            androidx.activity.compose.BackHandler { searching = false }
            // 每次打开搜索页换 key，重新创建搜索页内部状态
            androidx.compose.runtime.key(searchKey) {
                // topPadding is the header's measured search bar position.
                SearchScreen(
                    topPadding = searchBarYDp.dp,
                    onBack = { searching = false },
                    onOpen = { hit ->
                        searching = false
                        scope.launch {
                            // Search is already closed here, so a hit whose diary cannot be loaded
                            // just returns to the home grid.
                            val d = model.getDiary(hit.diaryId) ?: return@launch
                            // Any open folder is closed so that Back from the diary returns to the
                            // home grid.
                            openedFolder = null
                            searchDiary = d
                            searchWriteKey += 1
                        }
                    },
                )
            }
        }
    }

    searchDiary?.let { d ->
        androidx.activity.compose.BackHandler { searchDiary = null }
        // Opened from search or from a pending mirror, and given the folder and id of the loaded
        // diary.
        DiaryWriteScreen(
            folderId = d.folderId,
            diaryId = d.id,
            initialTitle = d.title.orEmpty(),
            initialContent = d.content.orEmpty(),
            initialContentRich = d.contentRich,
            mirrorEnabled = d.mirrorLocked == true || !d.mirrorReport.isNullOrEmpty(),
            mirrorUsed = d.mirrorUsed == 1,
            mirrorReport = d.mirrorReport,
            onBack = { searchDiary = null },
            initialModified = d.displayModifiedAt,
            editKey = searchWriteKey,
        )
    }

    if (showArchive) {
        androidx.activity.compose.BackHandler { showArchive = false }
        // Closing the archive clears its flag and leaves the rest of the home state as it was.
        ArchiveScreen(onBack = { showArchive = false })
    }

    if (showInvite) {
        androidx.activity.compose.BackHandler { showInvite = false }
        // Closing the invite popup leaves the banner for the view model to handle separately.
        InvitePopup(onClose = { showInvite = false })
    }

    // Every action calls the view model and then clears actionDiary so the sheet closes.
    actionDiary?.let { target ->
        DiaryCardActionSheet(
            diary = target,
            onDismiss = { actionDiary = null },
            onRename = { newTitle -> model.rename(target, newTitle); actionDiary = null },
            onCover = { uri -> model.setCover(target, uri); actionDiary = null },
            onDelete = { model.deleteFolder(target); actionDiary = null },
            onLock = { model.setLocked(target, true); actionDiary = null },
            onUnlock = {
                if (activity != null) {
                    // The sheet closes right away, while the lock changes only when the check
                    // reports success.
                    BiometricAuth.authenticate(activity, "验证身份以解锁「${target.title}」") { ok ->
                        if (ok) model.setLocked(target, false)
                    }
                } else model.setLocked(target, false)
                actionDiary = null
            },
        )
    }
}

/**
 * Lays out the title row with the archive button, then the search bar below it with 12 dp between
 * them, and forwards the bar's reported position upward.
 */
@Composable
private fun Header(
    onArchiveClick: () -> Unit,
    onSearchClick: () -> Unit,
    onSearchBarY: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = "EmoNote",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = "  真相笔记",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
            )
            // Takes up the free width so the archive button sits at the row's end.
            Box(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(AppColor.phoneButtonFill)
                    .clickable { onArchiveClick() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_archive),
                    contentDescription = "档案",
                    modifier = Modifier.size(20.dp),
                    tint = Color.White,
                )
            }
        }

        // Both the tap and the position report are passed straight through to the caller.
        HomeSearchBar(onSearch = onSearchClick, onSearchBarY = onSearchBarY)
    }
}
