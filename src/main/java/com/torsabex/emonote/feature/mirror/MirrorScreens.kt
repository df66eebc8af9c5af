/*
 * Hosts every mirror screen and switches among them on vm.phase: the privacy prompt, purchase
 * sheet, generation animation, report reader and failure view, with an optional quota drawer
 * layered on top. Phase changes go through MirrorViewModel (showPurchase, reset and the background
 * and foreground calls). Generation itself is requested through the host's onGenerate callback. A
 * DisposableEffect feeds lifecycle resume and pause and window focus into the view model, and a
 * safety block set by the view model closes the whole mirror. The report reader combines a
 * paragraph-by-paragraph fade-in, voice playback that highlights and scrolls to the spoken
 * paragraph, feedback and a disclaimer.
 */
package com.torsabex.emonote.feature.mirror

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import android.view.ViewTreeObserver
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.diary.data.MirrorReportDTO
import kotlin.math.PI
import kotlin.math.sin

/**
 * 魔镜的全部页面（写作页的魔镜按钮打开后由宿主整块挂上，关闭时移除；宿主已对该篇调用过
 * `vm.enter`）：
 * - Idle：生成前的隐私确认（同意后有额度则 [onGenerate]，无额度则进入购买）；
 * - NeedPurchase：购买页 [MirrorPurchaseSheet]，支付成功后接着生成；
 * - Generating：全屏生成过场（可「留在当前页」转入后台等待）；
 * - Report：报告阅读（语音转述、免责声明、反馈）；
 * - Failed：失败信息与重试。
 * 额度明细抽屉 [MirrorQuotaDetailDrawer] 可从确认页与阅读页打开，其「购买」进入购买页。
 *
 * @param onGenerate 宿主以当前正文调用 `vm.open(..., privacyAcknowledged = it)`。
 * @param quotaCount 剩余魔镜次数（写作页按钮上的次数）。
 * @param fetchReport 拉取镜像报告 DTO（语音转述的音频源）。
 */
@Composable
fun MirrorScreens(
    vm: MirrorViewModel,
    diaryId: Long?,
    onClose: () -> Unit,
    onGenerate: (privacyAcknowledged: Boolean) -> Unit,
    quotaCount: Int,
    fetchReport: suspend (Long) -> MirrorReportDTO,
    submitFeedback: (Long?, String, String?) -> Boolean,
    feedbackDone: (Long?) -> Boolean,
) {
    val phase by vm.phase.collectAsState()
    val safetyBlock by vm.safetyBlock.collectAsState()
    var showQuota by remember { mutableStateOf(false) }
    // rememberUpdatedState lets the safety-block effect call the newest onClose without restarting
    // when the host passes a new lambda.
    val latestClose = rememberUpdatedState(onClose)

    // The host has already entered this note (vm.enter); a generation waiting in the background
    // gets its overlay back.
    LaunchedEffect(diaryId) { if (diaryId != null) vm.onGenerationOverlayShown(diaryId) }
    // A safety block closes the mirror; the host shows the notice from vm.safetyBlock.
    LaunchedEffect(safetyBlock) { if (safetyBlock != null) latestClose.value() }

    // Foreground and window focus tell the view model whether the user is watching this note.
    val lifecycleOwner = LocalLifecycleOwner.current
    val hostView = LocalView.current
    // The effect registers again when the lifecycle owner, view or note changes, so the focus
    // listener always reports for the current diaryId.
    DisposableEffect(lifecycleOwner, hostView, diaryId) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_RESUME and ON_PAUSE map to foreground true and false; all other events are
                // ignored.
                Lifecycle.Event.ON_RESUME -> vm.onForeground(true)
                Lifecycle.Event.ON_PAUSE -> vm.onForeground(false)
                else -> Unit
            }
        }
        // Window focus is reported per note; without a diaryId nothing is reported.
        val focus = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (diaryId != null) vm.onWatchingChanged(diaryId, hasFocus)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        hostView.viewTreeObserver.addOnWindowFocusChangeListener(focus)
        // A DisposableEffect block must end with a dispose result; this one is built from the
        // observer and listener registered just above.
        MirrorDrawerDisposable(lifecycleOwner, observer, hostView, focus)
    }

    Box(Modifier.fillMaxSize()) {
        // Retry from Failed follows the same rule as Idle: reset the phase, then open the purchase
        // sheet if quota is 0 or below, otherwise generate.
        when (val p = phase) {
            // Agreeing with no quota left opens the purchase sheet instead of generating.
            // Otherwise onGenerate(true) passes the privacy acknowledgement on.
            MirrorPhase.Idle -> MirrorPrivacyPrompt(
                quotaCount = quotaCount,
                onAgree = { if (quotaCount <= 0) vm.showPurchase() else onGenerate(true) },
                onCancel = onClose,
                onOpenQuota = { showQuota = true },
            )
            // Both exits reset the phase first so the view model leaves NeedPurchase. After
            // payment, generation starts at once with the acknowledgement set to true, because the
            // prompt was already accepted before purchase.
            MirrorPhase.NeedPurchase -> MirrorPurchaseSheet(
                onDismiss = { vm.reset(); onClose() },
                onPaid = { vm.reset(); onGenerate(true) },
            )
            is MirrorPhase.Generating -> if (!p.backgrounded) {
                // A backgrounded generation renders nothing here. The stay button marks the
                // generation backgrounded for this note and then closes the mirror.
                MirrorGenerationOverlay(
                    phase = p,
                    onStay = {
                        if (diaryId != null) vm.onGenerationBackgrounded(diaryId)
                        onClose()
                    },
                )
            }
            is MirrorPhase.Report -> MirrorReportReader(
                diaryId = diaryId,
                report = p,
                fetchReport = fetchReport,
                submitFeedback = submitFeedback,
                feedbackDone = feedbackDone,
                onClose = onClose,
                onOpenQuota = { showQuota = true },
            )
            is MirrorPhase.Failed -> MirrorFailedView(
                message = p.msg,
                onRetry = { vm.reset(); if (quotaCount <= 0) vm.showPurchase() else onGenerate(true) },
                onClose = { vm.reset(); onClose() },
            )
        }
        // The drawer draws over whichever phase is showing. Its buy action closes the drawer and
        // switches the phase to NeedPurchase, so the purchase sheet replaces the current screen.
        if (showQuota) {
            MirrorQuotaDetailDrawer(
                onClose = { showQuota = false },
                onBuy = {
                    showQuota = false
                    vm.showPurchase()
                },
            )
        }
    }
}

/** 生成前的隐私确认。 */
@Composable
private fun MirrorPrivacyPrompt(
    quotaCount: Int,
    onAgree: () -> Unit,
    onCancel: () -> Unit,
    onOpenQuota: () -> Unit,
) {
    val amber = hex(0xFFCC00)
    // A tap outside the card cancels. The card's own empty click handler stops taps inside it from
    // reaching this backdrop.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onCancel() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .padding(horizontal = 32.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(hex(0x6B6B6B))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("生成魔镜报告", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(12.dp))
            Text(
                "魔镜将读取这篇日记的正文，由 AI 生成关系分析报告。日记内容仅用于本次生成，不会公开。继续即表示你已知晓并同意。",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "剩余 $quotaCount 次 · 额度明细",
                color = amber,
                fontSize = 12.sp,
                modifier = Modifier.clickable(onClick = onOpenQuota).padding(4.dp),
            )
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                PillButton("取消", Color.White.copy(alpha = 0.12f), Modifier.weight(1f), onCancel)
                // The label switches to 购买额度 at zero quota, matching onAgree, which opens purchase
                // in that case.
                PillButton(if (quotaCount <= 0) "购买额度" else "同意并生成", amber, Modifier.weight(1f), onAgree)
            }
        }
    }
}

/**
 * Draws a rounded 44dp-high button used across these screens; its width comes from the caller's
 * modifier.
 */
@Composable
private fun PillButton(label: String, background: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .height(44.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * 全屏生成过场：[SpindleEngine] 把一段缓慢起伏的能量谱画成三层纺锤线，触摸处线条随手指偏移
 * （[trackFloatingLinesTouch]）。finishing 时能量放大，failing 时淡出。
 */
@Composable
private fun MirrorGenerationOverlay(phase: MirrorPhase.Generating, onStay: () -> Unit) {
    val engine = remember { SpindleEngine() }
    var frame by remember { mutableStateOf<SpindleEngine.Frame?>(null) }
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // These three states are written by trackFloatingLinesTouch. touchStrength adds a fast ripple
    // to the spectrum, and parallax shifts the whole drawing.
    val touchTarget = remember { mutableStateOf(Offset.Zero) }
    val touchStrength = remember { mutableFloatStateOf(0f) }
    val parallax = remember { mutableStateOf(Offset.Zero) }
    // The frame loop is started only once, so it reads finishing and failing through this holder
    // to see the newest phase.
    val latestPhase = rememberUpdatedState(phase)
    // The same buffer is refilled every frame and handed to engine.step.
    val spectrum = remember { FloatArray(128) }

    // engine is remembered, so this loop runs for the overlay's whole time in composition and is
    // cancelled when the overlay leaves.
    LaunchedEffect(engine) {
        while (true) {
            withInfiniteAnimationFrameNanos { nanos ->
                val t = nanos / 1e9
                val p = latestPhase.value
                for (i in spectrum.indices) {
                    // Each band mixes two slow sines, offset by index, with a touch ripple. At t=0
                    // with no touch every value is 0.45. With touchStrength in 0..1 the sum stays
                    // between -0.05 and 0.95 before clamping to 0..1.
                    val v = 0.45 + 0.25 * sin(t * 1.3 + i * 0.15) + 0.15 * sin(t * 2.7 + i * 0.05) +
                        0.1 * touchStrength.floatValue * sin(t * 5.0 + i * 0.3)
                    spectrum[i] = v.coerceIn(0.0, 1.0).toFloat()
                }
                // failing is checked before finishing, giving intensity 0 while failing, 1 when
                // finishing and 0.75 otherwise.
                val intensity = when {
                    p.failing -> 0.0
                    p.finishing -> 1.0
                    else -> 0.75
                }
                frame = engine.step(spectrum, 44_100.0, 1024, intensity, t)
                // Updating nowMs every frame makes the elapsed-time text recompose.
                nowMs = System.currentTimeMillis()
            }
        }
    }
    // Fades the whole overlay out over 300ms once failing is set.
    val alpha by animateFloatAsState(if (phase.failing) 0f else 1f, tween(300), label = "overlayAlpha")

    // The empty click handler keeps touches from reaching the writing page underneath.
    Box(
        Modifier
            .fillMaxSize()
            .alpha(alpha)
            .background(hex(0x1E1E1E))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
    ) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Touch tracking runs in one pointer scope for the canvas's lifetime, because
                    // the key is Unit.
                    awaitPointerEventScope { trackFloatingLinesTouch(touchTarget, touchStrength, parallax) }
                },
        ) {
            // Nothing is drawn until the first frame arrives.
            val f = frame ?: return@Canvas
            // The double modulo brings any hue, including negative ones, into 0..360; for example,
            // -30 becomes 330.
            val hueColor = Color.hsv(((f.hue % 360.0 + 360.0) % 360.0).toFloat(), 0.55f, 1f)
            // parallax is a fraction of the canvas size; x 0.02 on a 1000px-wide canvas shifts the
            // drawing 20px.
            val shift = Offset(parallax.value.x * size.width, parallax.value.y * size.height)
            translate(shift.x, shift.y) {
                val cy = size.height / 2f
                val amp = size.height * 0.18f
                // Three layers are drawn with rising alpha 0.35, 0.6 and 0.9. A layer with fewer
                // than two values is skipped, since it can't form a line and n-1 would be zero.
                listOf(f.slow to 0.35f, f.mid to 0.6f, f.fast to 0.9f).forEach { (values, a) ->
                    val n = values.size
                    if (n < 2) return@forEach
                    // Each layer is drawn twice, mirrored above and below the centre line.
                    for (sign in intArrayOf(1, -1)) {
                        val path = Path()
                        for (i in 0 until n) {
                            val x = size.width * i / (n - 1)
                            // Tapered at both ends so the lines form a spindle.
                            val taper = sin(PI * i / (n - 1)).toFloat()
                            // The offset from centre is at most 18% of the height, reached only
                            // where both value and taper are 1.
                            val y = cy + sign * amp * values[i] * taper
                            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        drawPath(path, hueColor.copy(alpha = a), style = Stroke(width = 1.5.dp.toPx()))
                    }
                }
            }
        }
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 24.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title picks finishing first, then resumed, then the default.
            Text(
                when {
                    phase.finishing -> "报告已生成"
                    phase.resumed -> "正在继续上次的生成…"
                    else -> "魔镜正在生成报告…"
                },
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(8.dp))
            // Elapsed whole seconds since phase.startMs, clamped at 0 if the clock is behind; 125
            // s shows as 2:05.
            val seconds = ((nowMs - phase.startMs) / 1000L).coerceAtLeast(0L)
            Text("已等待 ${seconds / 60}:${"%02d".format(seconds % 60)}", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Text(
                "生成需要一些时间，可以先离开，完成后会提醒你",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            PillButton("留在当前页", Color.White.copy(alpha = 0.16f), Modifier.fillMaxWidth(), onStay)
        }
    }
}

/** 报告阅读：刚生成的渐显，语音转述时跟读当前段落，底部免责声明与反馈。 */
@Composable
private fun MirrorReportReader(
    diaryId: Long?,
    report: MirrorPhase.Report,
    fetchReport: suspend (Long) -> MirrorReportDTO,
    submitFeedback: (Long?, String, String?) -> Boolean,
    feedbackDone: (Long?) -> Boolean,
    onClose: () -> Unit,
    onOpenQuota: () -> Unit,
) {
    val text = report.text
    // The text is split on single newlines, and every piece, including empty ones, gets its own
    // index for highlighting and scroll tracking.
    val paragraphs = remember(text) { text.split('\n') }
    // Only a fresh note starts at 0 and fades in. Otherwise the value is already 1 and the
    // animateTo below changes nothing.
    val reveal = remember(text) { Animatable(if (report.freshNote) 0f else 1f) }
    LaunchedEffect(text) { reveal.animateTo(1f, tween(900)) }
    var audio by remember(diaryId) { mutableStateOf<MirrorAudioState?>(null) }
    // Audio info is fetched once per note. Any failure leaves audio null, which hides the voice
    // button.
    LaunchedEffect(diaryId) {
        if (diaryId != null) audio = runCatching { MirrorAudioState.from(fetchReport(diaryId)) }.getOrNull()
    }
    val player = rememberMirrorVoicePlayer()
    val voice by player.uiState.collectAsState()
    val scroll = rememberScrollState()
    // Holds paragraph tops within the scrolling content, filled by ReportBody's layout callbacks
    // and cleared when the text changes.
    val paragraphTops = remember(text) { mutableStateMapOf<Int, Float>() }
    val follow = remember(text) { MirrorVoiceFollowPolicy() }
    // A paragraph is highlighted only while the player is playing or scrubbing this same note.
    // paragraphIndex maps the current spoken segment onto a paragraph of this text.
    val activeParagraph = if (voice.diaryId == diaryId && diaryId != null && (voice.isPlaying || voice.isScrubbing)) {
        MirrorVoiceTimeline.paragraphIndex(voice.currentSegmentIndex, text, voice.segmentTexts)
    } else null

    BoxWithConstraints(Modifier.fillMaxSize().background(hex(0x2A2A2A))) {
        val viewportPx = constraints.maxHeight.toFloat()
        // Runs again when the segment, paragraph or playing state changes. follow.target returns a
        // paragraph to scroll to, or null to stay put, and a target with no recorded top is
        // ignored. The scroll puts that paragraph 20% of the viewport below its top, clamped at 0;
        // for example, a top of 1500 in a 1000px viewport scrolls to 1300.
        LaunchedEffect(voice.currentSegmentIndex, activeParagraph, voice.isPlaying) {
            val index = activeParagraph ?: return@LaunchedEffect
            // Turns a content offset into a viewport offset. It is null while the paragraph hasn't
            // been laid out yet.
            val top = paragraphTops[index]?.let { it - scroll.value }
            follow.target(
                segmentIndex = voice.currentSegmentIndex,
                paragraphIndex = index,
                revealComplete = reveal.value >= 1f,
                isActivePlayback = voice.isPlaying,
                paragraphTopInViewport = top,
                viewportHeight = viewportPx,
            )?.let { target -> paragraphTops[target]?.let { scroll.animateScrollTo((it - viewportPx * 0.2f).toInt().coerceAtLeast(0)) } }
        }
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "关闭",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 14.sp,
                    modifier = Modifier.clickable(onClick = onClose).padding(6.dp),
                )
                Spacer(Modifier.weight(1f))
                Text("魔镜报告", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.weight(1f))
                Text(
                    "额度",
                    color = hex(0xFFCC00),
                    fontSize = 14.sp,
                    modifier = Modifier.clickable(onClick = onOpenQuota).padding(6.dp),
                )
            }
            // The voice button appears only when the fetched report has audio. The button fetches
            // again through its own fetch lambda.
            if (diaryId != null && audio?.hasAudio == true) {
                MirrorVoiceButton(
                    diaryId = diaryId,
                    fetch = { MirrorAudioState.from(fetchReport(diaryId)) },
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            }
            // weight(1f) gives the body the space left between the header and the feedback and
            // disclaimer, and the body scrolls inside that space.
            ReportBody(paragraphs, activeParagraph, reveal.value, scroll, Modifier.weight(1f)) { i, top ->
                paragraphTops[i] = top
            }
            MirrorFeedbackBar(diaryId, submitFeedback, feedbackDone)
            MirrorReportDisclaimer(Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
        }
    }
}

@Composable
private fun ReportBody(
    paragraphs: List<String>,
    activeParagraph: Int?,
    reveal: Float,
    scroll: ScrollState,
    modifier: Modifier,
    onParagraphTop: (Int, Float) -> Unit,
) {
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(scroll)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // share is each paragraph's slice of the reveal progress. With 4 paragraphs, share is
        // 0.25, so at reveal 0.5 paragraphs 0 and 1 are fully shown and paragraphs 2 and 3 are
        // hidden. coerceAtLeast keeps the division off zero.
        paragraphs.forEachIndexed { i, paragraph ->
            // Paragraphs reveal one after another while a fresh report fades in.
            val share = 1f / paragraphs.size.coerceAtLeast(1)
            val a = ((reveal - i * share) / share).coerceIn(0f, 1f)
            // positionInParent is measured within the scrolling column's content, which is why the
            // reader subtracts scroll.value to get a viewport position.
            Text(
                paragraph,
                color = if (i == activeParagraph) hex(0xFFCC00) else Color.White.copy(alpha = 0.9f),
                fontSize = 16.sp,
                lineHeight = 26.sp,
                modifier = Modifier
                    .alpha(a)
                    .onGloballyPositioned { onParagraphTop(i, it.positionInParent().y) },
            )
        }
    }
}

/**
 * Each pair is the key sent to submitFeedback and the label shown on the chip.
 */
private val feedbackReactions = listOf("accurate" to "说中了", "partial" to "有点像", "inaccurate" to "不太像")

/** 报告反馈：选一个感受（可附一句话）后提交；已提交的只显示致谢。 */
@Composable
private fun MirrorFeedbackBar(
    diaryId: Long?,
    submitFeedback: (Long?, String, String?) -> Boolean,
    feedbackDone: (Long?) -> Boolean,
) {
    // State is keyed on diaryId, so switching notes reloads the done flag and clears the draft.
    var done by remember(diaryId) { mutableStateOf(feedbackDone(diaryId)) }
    var reaction by remember(diaryId) { mutableStateOf<String?>(null) }
    var feeling by remember(diaryId) { mutableStateOf("") }
    val amber = hex(0xFFCC00)
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        if (done) {
            Text("感谢你的反馈", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            // Once feedback is done, only the thanks line is shown.
            return@Column
        }
        Text("这份报告说中你了吗？", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            feedbackReactions.forEach { (key, label) ->
                Box(
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (reaction == key) amber else Color.White.copy(alpha = 0.1f))
                        .clickable { reaction = key }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Text(label, color = Color.White, fontSize = 13.sp)
                }
            }
        }
        // The text field and submit button appear only after a reaction is picked.
        if (reaction != null) {
            Spacer(Modifier.height(8.dp))
            BasicTextField(
                value = feeling,
                onValueChange = { feeling = it.take(200) },
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                cursorBrush = SolidColor(amber),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                    .padding(10.dp),
                decorationBox = { inner ->
                    if (feeling.isEmpty()) Text("说说你的感受（选填）", color = Color.White.copy(alpha = 0.4f), fontSize = 14.sp)
                    inner()
                },
            )
            Spacer(Modifier.height(8.dp))
            PillButton("提交反馈", amber, Modifier.fillMaxWidth()) {
                val r = reaction ?: return@PillButton
                // A blank feeling is sent as null. done becomes true only when submitFeedback
                // returns true, so a failed submit keeps the form for another try.
                if (submitFeedback(diaryId, r, feeling.trim().ifEmpty { null })) done = true
            }
        }
    }
}

/**
 * Draws the failure card. Its backdrop has no click handler, so only the two buttons leave this
 * view.
 */
@Composable
private fun MirrorFailedView(message: String, onRetry: () -> Unit, onClose: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .padding(horizontal = 32.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(hex(0x6B6B6B))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(message, color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                PillButton("关闭", Color.White.copy(alpha = 0.12f), Modifier.weight(1f), onClose)
                PillButton("重试", hex(0xFFCC00), Modifier.weight(1f), onRetry)
            }
        }
    }
}
