/*
 * Builds the diary writing page in Compose on top of two view models: DiaryWriteViewModel owns the
 * title, blocks, safety and save state, and MirrorViewModel owns the mirror phase, quota and
 * safety blocks. A launched effect initialises both view models for each diary id and edit key.
 * After that, user edits flow from the text fields into the view model, and the UI state flows
 * back through collected state. Header hiding is driven by state holders shared between a
 * nested-scroll connection and two snapshot collectors on blocks and title. Actions that need a
 * stored diary first create one through withRealId. Dialogs and overlays (mirror, safety popup,
 * real-name, delete, first-use intro and tutorial) are layered over the page inside one Box.
 */
package com.torsabex.emonote.feature.diary

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.torsabex.emonote.core.network.RemoteImage
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.designsystem.SourceHanSerif
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.diary.data.MirrorSafetyBlock
import com.torsabex.emonote.feature.diary.data.SafetyPopupAction
import com.torsabex.emonote.feature.mirror.MirrorPhase
import com.torsabex.emonote.feature.mirror.MirrorReportDisclaimer
import com.torsabex.emonote.feature.mirror.MirrorScreens
import com.torsabex.emonote.feature.mirror.MirrorViewModel
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch

/**
 * 服务 Tab 的入口形式：参数名不同，转给同一个写日记页。[onPurchase] 由「立即疏导」调用。
 */
@Composable
fun DiaryWriteScreen(
    categoryId: Long?,
    diaryId: Long?,
    title: String = "",
    content: String = "",
    contentRich: String? = null,
    hasMirror: Boolean = false,
    mirrorUsed: Boolean = false,
    mirrorReport: String? = null,
    hiding: Boolean,
    onBack: () -> Unit,
    onPurchase: (Long, Long) -> Unit,
    displayModifiedAt: String? = null,
) = DiaryWriteScreen(
    folderId = categoryId,
    diaryId = diaryId,
    initialTitle = title,
    initialContent = content,
    initialContentRich = contentRich,
    mirrorEnabled = hasMirror,
    mirrorUsed = mirrorUsed,
    mirrorReport = mirrorReport,
    onBack = onBack,
    initialModified = displayModifiedAt,
    hiding = hiding,
    onPurchase = onPurchase,
)

/**
 * 写日记页：标题 + 正文块（文字 / 图片），AI 伴写灰字与清晰度，魔镜与「立即疏导」按钮，
 * 安全提示与弹窗、实名认证，首次使用引导。返回时先保存再退出。
 *
 * [hiding]：宿主（服务 Tab）已收起自身底栏时为 true；本页始终全屏绘制。
 */
@Composable
fun DiaryWriteScreen(
    folderId: Long?,
    diaryId: Long?,
    initialTitle: String = "",
    initialContent: String = "",
    initialContentRich: String? = null,
    mirrorEnabled: Boolean = false,
    mirrorUsed: Boolean = false,
    mirrorReport: String? = null,
    onBack: () -> Unit,
    initialModified: String? = null,
    editKey: Long = 0L,
    hiding: Boolean = false,
    onPurchase: ((Long, Long) -> Unit)? = null,
    onDelete: ((Long) -> Unit)? = null,
    vm: DiaryWriteViewModel = hiltViewModel(),
    mirrorVm: MirrorViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val ui = vm.ui.collectAsState()
    val state = ui.value
    val quota by vm.mirrorQuotaCount.collectAsState()
    val phase by mirrorVm.phase.collectAsState()
    val mirrorBlock by mirrorVm.safetyBlock.collectAsState()
    // 已开过魔镜（有报告或已锁）的日记只读。
    val readOnly = mirrorEnabled || mirrorUsed
    // Holds the safety block shown in the dialog. It is filled on entry from a restored block,
    // from a mirror block, or when the popup is requested, and it is cleared only by a dialog
    // action.
    var popupBlock by remember { mutableStateOf<MirrorSafetyBlock?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var showMirror by remember { mutableStateOf(false) }

    // Re-runs whenever diaryId or editKey changes, so a host can re-initialise the same diary by
    // bumping editKey. Non-positive ids reach the mirror as null, and only ids above 0 try to
    // restore a stored safety block.
    LaunchedEffect(diaryId, editKey) {
        vm.init(folderId, diaryId, initialTitle, initialContent, initialContentRich, readOnly, mirrorReport, initialModified)
        mirrorVm.enter(diaryId?.takeIf { it > 0 }, mirrorReport, mirrorUsed)
        diaryId?.takeIf { it > 0 }?.let { id -> vm.restoreSafetyBlock(id)?.let { popupBlock = it } }
    }
    // 离开写作页后不再看着这篇：之后到达的镜像记为未看。
    DisposableEffect(mirrorVm) { onDispose { vm.ui.value.diaryId?.let { mirrorVm.onWatchingChanged(it, false) } } }
    // 魔镜返回的安全拦截：写入页面锁态并弹出说明。
    LaunchedEffect(mirrorBlock) {
        // Clearing the mirror block afterwards makes this effect run again with null and return
        // here, so each block is applied once.
        val block = mirrorBlock ?: return@LaunchedEffect
        vm.applyMirrorSafetyBlock(block)
        popupBlock = block
        mirrorVm.clearSafetyBlock()
    }

    // 伴写结果要求弹出安全提示：取该日记的拦截详情（提示文案、弹窗内容；年龄验证转实名认证）。
    LaunchedEffect(state.showSafetyPopup) {
        // Skips when no popup is requested, a block is already shown, or the diary has no real id
        // yet. If the view model asks for real-name verification right after the restore, the
        // popup request is dismissed.
        val id = vm.ui.value.diaryId?.takeIf { it > 0 }
        if (!state.showSafetyPopup || popupBlock != null || id == null) return@LaunchedEffect
        popupBlock = vm.restoreSafetyBlock(id)
        if (vm.ui.value.showRealNameVerification) vm.dismissSafetyPopup()
    }

    // The save callbacks are empty here; leaving is handed to saveThenBack together with onBack.
    // Both system back and the ‹ button go through this path.
    fun back() {
        vm.saveThenBack(onSaved = { _, _, _, _, _ -> }, onCreated = { _, _ -> }, onBack = onBack)
    }
    BackHandler { back() }

    // 需要真实 id 的动作（魔镜、疏导）：尚未建档时先建档。
    fun withRealId(action: (Long) -> Unit) {
        val current = vm.ui.value
        val known = current.diaryId?.takeIf { it > 0 }
        if (known != null) { action(known); return }
        val plain = DiaryBody.plainText(current.blocks)
        if (plain.isBlank()) return
        scope.launch {
            val id = vm.createDiaryOnce(plain, DiaryBody.encodeRich(current.blocks), current.title.ifBlank { null }).await()
            if (id != null && id > 0) action(id)
        }
    }

    // ——— 头部显隐（标题栏随输入 / 滚动收起）———
    val scroll = rememberScrollState()
    val caret = rememberKeyboardCaretFollowerState(scroll)
    val headerVisible = remember { mutableStateOf(true) }
    val headerSuppressUntil = remember { mutableLongStateOf(0L) }
    val topSpacerCollapsed = remember { mutableStateOf(false) }
    val scrollAcc = remember { mutableFloatStateOf(0f) }
    val pendingBounceBack = remember { mutableStateOf(false) }
    val hasTypedOnce = remember { mutableStateOf(false) }
    val lastContentLen = remember { mutableStateOf(0) }
    // The 24 dp hide threshold is converted to pixels, for example 66 px at density 2.75. The
    // connection below takes the value it has when first built for this scroll state.
    val thresholdPx = with(LocalDensity.current) { 24.dp.toPx() }
    // The connection and both collectors share the same holders: header visibility, the
    // suppression time, the top-spacer collapse, the scroll accumulator and the bounce-back flag.
    val connection = remember(scroll) {
        DiaryWriteScreenScrollConnection(scroll, thresholdPx, headerVisible, headerSuppressUntil, topSpacerCollapsed, scrollAcc, pendingBounceBack)
    }
    // Launched once for the page's lifetime. Each change to the block list is passed to the
    // collector, which may hide or show the header.
    LaunchedEffect(Unit) {
        snapshotFlow { ui.value.blocks }.collect(
            HeaderVisibilityBlocksCollector(pendingBounceBack, lastContentLen, headerSuppressUntil, ui, hasTypedOnce, topSpacerCollapsed, headerVisible),
        )
    }
    LaunchedEffect(Unit) {
        // Gets the same treatment as the blocks, but is keyed on title changes.
        snapshotFlow { ui.value.title }.collect(TitleVisibilityCollector(pendingBounceBack, ui, hasTypedOnce, topSpacerCollapsed, headerVisible))
    }

    // 思考态三点的相位。
    val dots = rememberInfiniteTransition(label = "guideDots")
    // Goes from 0 to 1 linearly every 1400 ms and restarts. Only the guide transformation on the
    // target block uses it.
    val dotProgress by dots.animateFloat(0f, 1f, infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart), label = "guideDotsProgress")

    // A cancelled pick delivers a null uri and adds nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(vm::addImage) }
    val lastEdit = remember { mutableStateOf<LastEdit?>(null) }
    // These frames are in root coordinates and are read only by the tutorial overlay to place its
    // hints.
    var titleFrame by remember { mutableStateOf(Rect.Zero) }
    var actionBarFrame by remember { mutableStateOf(Rect.Zero) }

    // The title field and its placeholder share these metrics so the placeholder lines up with
    // typed text.
    val titleSp = 24.sp
    val titleTrackingSp = 0.5.sp
    val titleLineSp = 32.sp
    val placeholder = remember(ui) { TitlePlaceholder(titleSp, titleTrackingSp, titleLineSp, ui) }
    // The guide goes to the focused block, or else to the last text block. Every other block gets
    // GuideUI.None.
    val guideTarget = state.focusedBlockId ?: state.blocks.lastOrNull { it.isText }?.id

    Box(Modifier.fillMaxSize().background(AppColor.background).pointerInput(Unit) {}) {
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
            Row(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("‹", Modifier.clickable { back() }.padding(end = 12.dp), color = AppColor.textPrimary, fontSize = 28.sp)
                // Turns a value shaped like YYYY-MM-DDTHH:MM:SS into "YYYY-MM-DD HH:MM". A null
                // createdAt shows nothing.
                Text(state.createdAt?.take(16)?.replace('T', ' ').orEmpty(), color = AppColor.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // Adding images is hidden on read-only diaries, while delete stays available.
                if (!state.isReadOnly) {
                    Text("图片", Modifier.clickable { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }.padding(8.dp), color = AppColor.textPrimary, fontSize = 14.sp)
                }
                Text("删除", Modifier.clickable { confirmDelete = true }.padding(8.dp), color = AppColor.textSecondary, fontSize = 14.sp)
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().nestedScroll(connection).trackScrollContainer(caret).verticalScroll(scroll).padding(horizontal = 24.dp),
            ) {
                // The 16 dp top gap disappears once the header logic collapses it.
                if (!topSpacerCollapsed.value) Spacer(Modifier.height(16.dp))
                // A non-empty title is never hidden; only an empty one follows the header
                // visibility.
                if (headerVisible.value || state.title.isNotEmpty()) {
                    BasicTextField(
                        value = state.title,
                        onValueChange = vm::onTitle,
                        readOnly = state.isReadOnly,
                        textStyle = TextStyle(color = AppColor.textPrimary, fontSize = titleSp, fontWeight = FontWeight.Bold, fontFamily = SourceHanSerif, letterSpacing = titleTrackingSp, lineHeight = titleLineSp),
                        modifier = Modifier.fillMaxWidth().onGloballyPositioned { titleFrame = it.boundsInRoot() }.trackCaret(caret, "title"),
                        decorationBox = { inner -> placeholder(inner) },
                    )
                    Spacer(Modifier.height(12.dp))
                }
                // A text block that follows an image gets the zero-width prefix, which lets a
                // backspace at its start be detected. The first block never gets one.
                state.blocks.forEachIndexed { index, block ->
                    when (block) {
                        is DiaryBlock.Text -> TextBlockField(
                            block = block,
                            sentinel = if (index > 0 && !state.blocks[index - 1].isText) "\u200B" else "",
                            ui = ui,
                            vm = vm,
                            guide = if (block.id == guideTarget) state.guideUI else GuideUI.None,
                            dotProgress = dotProgress,
                            caret = caret,
                            lastEdit = lastEdit,
                        )
                        is DiaryBlock.Image -> ImageBlock(block, vm)
                    }
                }
                // Changing the focused block changes focusKey, and 96 dp is reserved below the
                // caret.
                KeyboardCaretFollower(caret, focusKey = state.focusedBlockId.hashCode(), bottomObstruction = 96.dp)
                state.safetyNoticeText?.takeIf { it.isNotBlank() }?.let {
                    Text(it, Modifier.padding(vertical = 12.dp), color = hex(0xEC221F), fontSize = 12.sp)
                }
                MirrorReportSection(phase, state.savedReport)
                // Leaves extra scroll room after the last content.
                Spacer(Modifier.height(120.dp))
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).onGloballyPositioned { actionBarFrame = it.boundsInRoot() },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The mirror overlay opens only after a real diary id exists, creating the diary
                // first if needed.
                MirrorButton(
                    progress = vm.displayMirrorProgress(),
                    count = quota,
                    onClick = {
                        val s = vm.ui.value
                        withRealId { showMirror = true }
                    },
                    modifier = Modifier.weight(1f),
                )
                // Shown only when the host passes onPurchase. A missing folder id is sent as 0.
                if (onPurchase != null) {
                    GuidanceButton(
                        progress = vm.displayGuidanceProgress(),
                        onClick = { withRealId { id -> onPurchase(id, folderId ?: 0L) } },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        // The plain text and rich body are taken at the moment generation is requested, before any
        // diary creation is awaited.
        if (showMirror) {
            MirrorScreens(
                vm = mirrorVm,
                diaryId = state.diaryId,
                onClose = { showMirror = false },
                onGenerate = { ack ->
                    val s = vm.ui.value
                    withRealId { id -> mirrorVm.open(id, DiaryBody.plainText(s.blocks), folderId, s.title.ifBlank { null }, DiaryBody.encodeRich(s.blocks), ack) }
                },
                quotaCount = quota,
                fetchReport = vm.repo::mirrorReport,
                submitFeedback = vm::submitMirrorFeedback,
                feedbackDone = vm::isMirrorFeedbackDone,
            )
        }

        // ——— 安全弹窗：伴写结果要求弹出，或恢复 / 魔镜返回的拦截 ———
        if (state.showSafetyPopup || popupBlock != null) {
            // Each action first acknowledges and dismisses the popup and clears the local block,
            // then branches. DISMISS does nothing more.
            SafetyPopup(
                block = popupBlock,
                notice = state.safetyNoticeText,
                onAction = { action ->
                    vm.ackSafetyPopup()
                    vm.dismissSafetyPopup()
                    popupBlock = null
                    when (action) {
                        SafetyPopupAction.VERIFY_AGE -> vm.requestRealNameVerification()
                        SafetyPopupAction.CONTINUE_REDACTED -> vm.allowRedactedMirrorRetry()
                        SafetyPopupAction.DISMISS -> Unit
                    }
                },
            )
        }

        // Shown while the view model's state asks for it. The verify and dismiss results go back
        // to the view model.
        if (state.showRealNameVerification) {
            RealNameVerificationModal(onVerified = vm::onRealNameVerified, onDismiss = vm::dismissRealNameVerification)
        }

        if (confirmDelete) {
            // Confirming calls onBack straight away without going through saveThenBack.
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                title = { Text("删除这篇日记？") },
                text = { Text("删除后无法恢复") },
                confirmButton = {
                    TextButton(onClick = {
                        confirmDelete = false
                        // 宿主笔记本按临时 id / 令牌删除；其他宿主直接删（在 ViewModel 里，页面退出后仍完成）。
                        vm.deleteCurrent { id ->
                            if (onDelete != null) onDelete(id) else vm.viewModelScope.launch { runCatching { vm.repo.deleteDiary(id, folderId) } }
                        }
                        onBack()
                    }) { Text("删除") }
                },
                dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
            )
        }

        // ——— 首次使用引导：介绍卡 → 标题说明 → 魔镜说明（按用户记一次）———
        val userId = remember(context) {
            // Read once per context through the Hilt entry point, so later changes to the user id
            // do not reach this page.
            EntryPointAccessors.fromApplication(context.applicationContext, AuthStoreEntryPoint::class.java).authStore().userId.value
        }
        // Evaluated once per composition entry. Read-only diaries never show the intro.
        var showIntro by remember { mutableStateOf(!readOnly && DiaryIntroGate.shouldShow(context, userId)) }
        var tutorialStep by remember { mutableStateOf<DiaryWriteTutorialStep?>(null) }
        if (showIntro) {
            // Closing the intro starts the tutorial at the title hint.
            DiaryIntroOverlay(context, userId) { showIntro = false; tutorialStep = DiaryWriteTutorialStep.TitleHint }
        }
        tutorialStep?.let { step ->
            DiaryWriteTutorialOverlay(step, titleFrame, actionBarFrame) {
                // Steps run TitleHint, then MirrorHint, then end.
                tutorialStep = if (step == DiaryWriteTutorialStep.TitleHint) DiaryWriteTutorialStep.MirrorHint else null
            }
        }
    }
}

/** 一个文字块：零宽哨兵前缀用于识别「在块首退格」（前一块为图片时）。 */
@Composable
private fun TextBlockField(
    block: DiaryBlock.Text,
    sentinel: String,
    ui: State<DiaryWriteUiState>,
    vm: DiaryWriteViewModel,
    guide: GuideUI,
    dotProgress: Float,
    caret: KeyboardCaretFollowerState,
    lastEdit: MutableState<LastEdit?>,
) {
    // Keyed by block id, so the state survives recomposition and is rebuilt only for a new block.
    // The caret starts after the prefix and the whole text.
    val editorValue = remember(block.id) { mutableStateOf(TextFieldValue(sentinel + block.text, TextRange(sentinel.length + block.text.length))) }
    // Holds the selection in block-text coordinates, without the prefix.
    val sel = remember(block.id) { mutableStateOf(TextRange(block.text.length)) }
    val focus = remember(block.id) { FocusRequester() }
    // 文本被 ViewModel 改写（合并、恢复、服务端回填）时同步编辑器。
    LaunchedEffect(block.text, sentinel) {
        // Re-runs whenever the view model's text or the prefix changes, passing the current editor
        // state to EditorValueSync.
        EditorValueSync(sentinel, block.text, sentinel + block.text, TextRange(sentinel.length + block.text.length), editorValue).apply()
    }
    // ViewModel 请求把焦点 / 光标放到本块。
    LaunchedEffect(ui.value.pendingFocusBlockId) {
        // Only the block named by pendingFocusBlockId reacts. Its selection starts at the end of
        // its text, PendingFocusSelection may change it, and the editor caret is rebuilt with the
        // prefix length added back.
        if (ui.value.pendingFocusBlockId != block.id) return@LaunchedEffect
        sel.value = TextRange(block.text.length)
        PendingFocusSelection(block, block.text, ui, sel).apply()
        editorValue.value = TextFieldValue(sentinel + block.text, TextRange(sentinel.length + sel.value.start))
        // Requesting focus can throw while the field is not yet attached, so any failure is
        // swallowed and the pending focus is still consumed.
        runCatching { focus.requestFocus() }
        vm.consumePendingFocus()
    }
    BasicTextField(
        value = editorValue.value,
        onValueChange = { v ->
            if (sentinel.isNotEmpty() && !v.text.startsWith(sentinel)) {
                vm.handleBackspaceAtStart(block.id)
                return@BasicTextField
            }
            editorValue.value = v
            val text = v.text.removePrefix(sentinel)
            sel.value = TextRange((v.selection.start - sentinel.length).coerceAtLeast(0), (v.selection.end - sentinel.length).coerceAtLeast(0))
            vm.onImeCompositionChanged(v.composition != null)
            if (text != block.text) {
                vm.onBlockText(block.id, text)
                BlockEditCallback(lastEdit, text, caret, block, sel).invoke()
            }
        },
        readOnly = ui.value.isReadOnly,
        textStyle = TextStyle(color = AppColor.textPrimary, fontSize = 16.sp, lineHeight = 26.sp),
        visualTransformation = if (guide == GuideUI.None) VisualTransformation.None else GuideVisualTransformation(guide, dotProgress),
        onTextLayout = { layout ->
            val offset = editorValue.value.selection.end.coerceIn(0, layout.layoutInput.text.length)
            caret.reportCursorBottom(block.id, layout.getCursorRect(offset).bottom)
        },
        modifier = Modifier.fillMaxWidth().focusRequester(focus).trackCaret(caret, block.id) { vm.onBlockFocused(block.id) },
    )
}

/** 图片块：本地图用 uri 显示，已上传的用存储 key 显示；首次量到宽高比时回填。 */
@Composable
private fun ImageBlock(block: DiaryBlock.Image, vm: DiaryWriteViewModel) {
    // Uses a 4:3 ratio until a measured one has been stored on the block.
    val modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).aspectRatio(block.ratio ?: (4f / 3f)).clip(RoundedCornerShape(12.dp))
    val local = block.local
    // A local uri takes priority over a stored key. When neither is present, nothing is drawn.
    if (local != null) {
        AsyncImage(
            model = local,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
            onSuccess = { s -> s.painter.intrinsicSize.let { if (it.height > 0f) vm.onImageRatio(block.id, it.width / it.height) } },
        )
    } else if (!block.key.isNullOrEmpty()) {
        RemoteImage(block.key, modifier)
    }
}

/** 魔镜结果：报告文字（含免责声明）或生成中 / 失败的状态行。魔镜区域的完整页面接在这里。 */
@Composable
private fun MirrorReportSection(phase: MirrorPhase, savedReport: String?) {
    // A live report from the current phase wins over the saved one.
    val report = (phase as? MirrorPhase.Report)?.text ?: savedReport
    when {
        // A present report is shown ahead of any generating or failed phase.
        !report.isNullOrEmpty() -> Column(Modifier.padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("魔镜", color = AppColor.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(report, color = AppColor.textPrimary, fontSize = 14.sp, lineHeight = 22.sp)
            MirrorReportDisclaimer()
        }
        phase is MirrorPhase.Generating -> Text("魔镜生成中…", Modifier.padding(top = 24.dp), color = AppColor.textSecondary, fontSize = 14.sp)
        phase is MirrorPhase.Failed -> Text(phase.msg, Modifier.padding(top = 24.dp), color = AppColor.textSecondary, fontSize = 14.sp)
        else -> Unit
    }
}

/** 安全弹窗：标题、说明、热线，按钮按 popup.action 处理。 */
@Composable
private fun SafetyPopup(block: MirrorSafetyBlock?, notice: String?, onAction: (SafetyPopupAction) -> Unit) {
    val popup = block?.popup
    // Without popup data, the only action is DISMISS.
    val action = popup?.actionKind ?: SafetyPopupAction.DISMISS
    AlertDialog(
        onDismissRequest = { onAction(SafetyPopupAction.DISMISS) },
        title = { Text(popup?.title?.takeIf { it.isNotBlank() } ?: "温馨提示") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Popup lines are used when present. Otherwise, one line from the block's notice,
                // or else the page notice, is shown if it is not blank.
                val lines = popup?.lines.orEmpty().ifEmpty { listOfNotNull((block?.noticeText ?: notice)?.takeIf { it.isNotBlank() }) }
                lines.forEach { Text(it, fontSize = 14.sp) }
                popup?.outcomeBullets.orEmpty().forEach { Text("· $it", fontSize = 13.sp) }
                popup?.hotlines.orEmpty().forEach { Text(it, fontSize = 13.sp, color = Color(0xFF5695F8)) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onAction(action) }) {
                Text(
                    when (action) {
                        SafetyPopupAction.VERIFY_AGE -> "去认证"
                        SafetyPopupAction.CONTINUE_REDACTED -> "继续"
                        SafetyPopupAction.DISMISS -> "我知道了"
                    },
                )
            }
        },
    )
}

/**
 * Restart form of [DiaryWriteScreen] for [DiaryWriteScreenRecomposer]: the leading arguments are the
 * screen's own (folder id, diary id, title, rich body, body, mirror flags, report, hiding, back),
 * the view models are reused; the remaining captured values and flag words are not needed here.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartDiaryWriteScreen(
    folderId: Long?, diaryId: Long?, initialTitle: String, initialContentRich: String?, initialContent: String,
    mirrorEnabled: Boolean, mirrorUsed: Boolean, mirrorReport: String?, hiding: Boolean, onBack: () -> Unit,
    onValueChange: (String) -> Unit, content: @Composable () -> Unit, onAction: (String, String, String, String, String) -> Unit,
    onDone: (String, String) -> Unit, onNext: (String) -> Unit, hint: String, spacing: TextUnit, showHeader: Boolean,
    startSp: TextUnit, endSp: TextUnit, viewModel: DiaryWriteViewModel, mirrorViewModel: MirrorViewModel,
    mask: Int, mask1: Int, mask2: Int, mask3: Int, composer: Composer, changed: Int,
) {
    // Rebuilds the screen call from the screen arguments and the passed view models, then runs it
    // with the given composer and change flags.
    val screen: @Composable () -> Unit = {
        DiaryWriteScreen(
            folderId = folderId, diaryId = diaryId, initialTitle = initialTitle, initialContent = initialContent,
            initialContentRich = initialContentRich, mirrorEnabled = mirrorEnabled, mirrorUsed = mirrorUsed,
            mirrorReport = mirrorReport, onBack = onBack, hiding = hiding, vm = viewModel, mirrorVm = mirrorViewModel,
        )
    }
    (screen as (Composer, Int) -> Unit).invoke(composer, changed)
}
