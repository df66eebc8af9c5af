/*
 * Shows a full-screen dimmed overlay holding a card with a looping intro video, three feature rows
 * and a confirm button. HomeIntroOverlay runs the card's enter and exit animations. One effect
 * scales and fades the card in, then sets rowsAppeared to start the staggered row animations. A
 * second effect, keyed on dismissRequested, plays the reverse and then calls onDismiss. All card
 * sizes are given in a 342-unit design space and multiplied by one factor, s. HomeIntroVideo runs
 * on its own inside the card: it owns a MediaPlayer that lives as long as the composable and draws
 * to a TextureView surface.
 */
package com.torsabex.emonote.feature.diary

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.torsabex.emonote.R
import com.torsabex.emonote.core.media.MediaFileCache
import com.torsabex.emonote.designsystem.AppColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 首页引导浮层：卡片内含引导视频、三条卖点（错开入场动画）与「立即体验」按钮；
 * 点击按钮经 [HomeIntroGate] 记录已展示后播放退场动画并关闭。
 */
@Composable
fun HomeIntroOverlay(context: Context, userId: Long?, onDismiss: () -> Unit) {
    // Starts slightly shrunk and fully transparent. The exit effect reuses these same two
    // Animatables and drives them back to these start values.
    val cardScale = remember { Animatable(0.92f) }
    val cardAlpha = remember { Animatable(0f) }
    // true 时卖点「往两边展开」飞入相应行（错开由 per-row tween 延迟产生）
    var rowsAppeared by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once, when the overlay first enters composition. Scale and alpha
    // run at the same time in child coroutines. The 250 ms delay lets the rows begin before the
    // 350 ms card animation ends.
    LaunchedEffect(Unit) {
        launch { cardScale.animateTo(1f, tween(350, easing = FastOutSlowInEasing)) }
        launch { cardAlpha.animateTo(1f, tween(350)) }
        delay(250)
        rowsAppeared = true
    }

    // Only the button sets this. The effect below acts when its key changes from false to true.
    // Further taps keep it true, so the exit sequence does not restart.
    var dismissRequested by remember { mutableStateOf(false) }
    LaunchedEffect(dismissRequested) {
        if (dismissRequested) {
            launch { cardScale.animateTo(0.92f, tween(200)) }
            launch { cardAlpha.animateTo(0f, tween(200)) }
            // Matches the 200 ms tweens, so onDismiss runs once the card has faded out rather than
            // partway through.
            delay(200)
            onDismiss()
        }
    }

    // The scrim's clickable has an empty handler and no indication. It takes every tap, so nothing
    // beneath the overlay gets it, and tapping outside the card does not dismiss it.
    val scrimSource = remember { MutableInteractionSource() }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(
                interactionSource = scrimSource,
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        // 卡片宽度取 85%、封顶 342pt（各处尺寸均按 342 基准等比缩放，不放大）。
        val cardW = minOf(maxWidth.value * 0.85f, 342f)
        // Scale factor against the 342 design width. Example: maxWidth 360 gives cardW 306 and s ≈
        // 0.895. Any maxWidth above about 402 is capped at 342, so s never goes above 1.
        val s = cardW / 342f
        // Height of the feature-row zone. With s ≈ 0.895 it is about 213.9.
        val labelZoneHeight = 239f * s

        // The order of modifiers matters. graphicsLayer comes before shadow and clip, so the
        // shadow scales and fades with the card. The no-op clickable stops taps on the card from
        // reaching the scrim.
        Column(
            modifier = Modifier
                .width(cardW.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .graphicsLayer {
                    // Reading the Animatable values inside the layer block updates only the layer
                    // on each frame, instead of recomposing the card.
                    scaleX = cardScale.value
                    scaleY = cardScale.value
                    alpha = cardAlpha.value
                }
                .shadow(30.dp, RoundedCornerShape(32.dp * s),
                    ambientColor = Color.Black.copy(alpha = 0.5f),
                    spotColor = Color.Black.copy(alpha = 0.5f))
                .clip(RoundedCornerShape(32.dp * s))
                // 深色底 + 半透明白色叠层
                .background(Color(0xFF1A1A1A))
                .background(Color.White.copy(alpha = 0.12f))
                .border((1.dp) * s, Color.White.copy(alpha = 0.5f), RoundedCornerShape(32.dp * s))
                .padding(horizontal = 16.dp * s, vertical = 22.dp * s),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp * s),
        ) {
            // ── 标题 + 引导视频（高度由 16:9 比例自适应）──
            Text(
                text = "开始记录前，先知道这三件事",
                color = Color.White,
                fontSize = (20f * s).sp,
                fontWeight = FontWeight.Bold,
            )
            // Width fills the card's content area and aspectRatio derives the height, so the video
            // box stays 16:9 at any scale. The clip rounds the video's corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(20.dp * s)),
            ) {
                HomeIntroVideo(Modifier.fillMaxSize())
            }
            // ── 卖点区 ──
            Box(
                modifier = Modifier
                    .size((310f * s).dp, labelZoneHeight.dp)
                    .padding(bottom = 8.dp * s),
            ) {
                // Rows are placed with absolute offsets inside the Box rather than stacked, using
                // each feature's design coordinates times s. Each icon offset is its centre minus
                // half its size. For example, row 0 at s = 1 puts the icon's top-left at x 196.35,
                // y −17.1, so it sticks out above the zone.
                GUIDE_FEATURES.forEachIndexed { index, feature ->
                    val isRight = index == 0 || index == 2
                    // Rows 0 and 2 align their text to the end; row 1 aligns to the start.
                    val align = if (isRight) TextAlign.End else TextAlign.Start
                    // 错开入场：每行延迟 index*120ms
                    val rowAlpha by animateFloatAsState(
                        targetValue = if (rowsAppeared) 1f else 0f,
                        animationSpec = tween(450, delayMillis = index * 120), label = "ra$index",
                    )
                    // Horizontal slide in design units. Rows with textX 0 (rows 0 and 2) start
                    // 16·s to the left, and row 1 (textX 155) starts 16·s to the right; all settle
                    // at 0. Rows start 0, 120 and 240 ms after rowsAppeared flips, so the last one
                    // ends 690 ms later.
                    val rowOffX by animateFloatAsState(
                        targetValue = if (rowsAppeared) 0f else if (feature.textX > 0) 16f * s else -(16f * s),
                        animationSpec = tween(450, delayMillis = index * 120), label = "ro$index",
                    )
                    // 图标（与文字同动画集，opacity 渐入）
                    Icon(
                        painter = painterResource(feature.icon),
                        contentDescription = null,
                        modifier = Modifier
                            .offset(
                                x = ((feature.iconCx - feature.iconW / 2f) * s).dp,
                                y = ((feature.iconCy - feature.iconH / 2f) * s).dp,
                            )
                            .size((feature.iconW * s).dp, (feature.iconH * s).dp)
                            .rotate(feature.rotationDeg)
                            .graphicsLayer { alpha = rowAlpha },
                        tint = Color.Unspecified,
                    )
                    // 文字容器，入场时横向滑入
                    Column(
                        modifier = Modifier
                            .offset(
                                x = (feature.textX * s + rowOffX).dp,
                                y = (feature.textY * s).dp,
                            )
                            .width((feature.textW * s).dp)
                            .graphicsLayer { alpha = rowAlpha },
                        verticalArrangement = Arrangement.spacedBy((2f * s).dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Title and description share the same align, so both follow the row's
                        // side.
                        Text(
                            text = feature.title,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color.White,
                            fontSize = (16f * s).sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = align,
                        )
                        Text(
                            text = feature.desc,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color.White,
                            fontSize = (12f * s).sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = align,
                            lineHeight = (16f * s).sp,
                        )
                    }
                }
            }

            // ── 立即体验按钮（300×50，圆角 25，按比例缩放）──
            Box(
                modifier = Modifier
                    .size((300f * s).dp, (50f * s).dp)
                    .clip(RoundedCornerShape((25f * s).dp))
                    .background(AppColor.wechatGreen)
                    .clickable {
                        // Runs before the exit animation starts, so the gate is updated even if
                        // the overlay leaves composition before onDismiss runs. Each tap calls it
                        // again.
                        HomeIntroGate.markShown(context, userId)
                        dismissRequested = true
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "立即体验", color = Color.White, fontSize = (16f * s).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * 引导视频：TextureView + 系统 MediaPlayer 循环播放。来源优先读 [MediaFileCache] 本地文件，
 * 未命中时回退远程地址；准备完成后自动播放并淡入，此前居中显示播放图标占位。
 */
@Composable
private fun HomeIntroVideo(modifier: Modifier = Modifier) {
    // Becomes true only in the prepared callback. If setup throws, it stays false and the
    // placeholder remains.
    var videoReady by remember { mutableStateOf(false) }
    // Created once for as long as this composable stays composed, and released in onDispose below,
    // so nothing may use it after the composable leaves.
    val player = remember {
        MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build())
            // With looping on, playback restarts at the end without any further callback.
            isLooping = true
        }
    }
    DisposableEffect(Unit) {
        // Uses the local file when localFile returns one, otherwise streams from the URL.
        // ensureCached is called either way.
        val f = MediaFileCache.localFile(HOME_INTRO_VIDEO_URL)
        MediaFileCache.ensureCached(HOME_INTRO_VIDEO_URL) // 未缓存时触发下载
        try {
            player.setDataSource(f?.absolutePath ?: HOME_INTRO_VIDEO_URL)
            // The listener is set before prepareAsync, so the prepared event cannot be missed. It
            // marks the video ready and starts playback.
            player.setOnPreparedListener { p -> videoReady = true; p.start() }
            // prepareAsync returns at once. Anything thrown by setDataSource or this call is
            // caught and ignored, leaving the placeholder in place.
            player.prepareAsync()
        } catch (_: Throwable) { /* 视频起播失败：保留占位，不阻塞其余引导 */ }
        onDispose { player.release() }
    }
    // Goes from 0 to 1 over 300 ms once the video is ready. Below, it is used only as a
    // greater-than-zero check for drawing the texture, not as an opacity.
    val coverAlpha by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (videoReady) 1f else 0f,
        animationSpec = tween(durationMillis = 300),
        label = "homeIntroVideoFade",
    )
    // The gray background shows until the texture is drawn.
    Box(
        modifier = modifier.background(Color(0xFF6E6E6E)),
        contentAlignment = Alignment.TopStart,
    ) {
        // 淡入开始前不绘制视频纹理
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) {
                            // The surface may arrive before or after prepare. Attaching it here
                            // connects the player's output whenever the TextureView's
                            // SurfaceTexture becomes available.
                            player.setSurface(Surface(s))
                        }
                        override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) { }
                        override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean {
                            player.setSurface(null) // Surface 即将销毁，先从播放器摘下
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself.
                            return true
                        }
                        override fun onSurfaceTextureUpdated(s: SurfaceTexture) { }
                    }
                }
            },
            modifier = Modifier.fillMaxSize().drawWithContent {
                // Skips drawing the texture while coverAlpha is 0, that is, until videoReady has
                // started the fade.
                if (coverAlpha > 0f) {
                    drawContent()
                }
            },
        )
        // The play-icon placeholder goes away as soon as the player is prepared.
        if (!videoReady) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = Color.White.copy(alpha = 0.85f),
                )
            }
        }
    }
}

/** 引导视频地址 */
private const val HOME_INTRO_VIDEO_URL =
    "https://img.cdn.example/public/%E9%A6%96%E9%A1%B5%E5%BC%95%E5%AF%BC%E8%A7%86%E9%A2%91.mp4"

/**
 * Positions are in the 342-based design space inside the 310×239 feature zone, and each is scaled
 * by s when drawn. textX, textY and textW place the text column. iconCx and iconCy are the icon's
 * centre, iconW and iconH its size, and rotationDeg its tilt. List order sets the stagger order.
 */
private val GUIDE_FEATURES = listOf(
    GuideFeature(R.drawable.ic_guide_free_forever,
        "永久免费", "在这里随心写下你的生活、心事和困惑",
        textRightAligned = true, textX = 0f, textY = 0f, textW = 136f,
        iconCx = 250f, iconCy = 40f, iconW = 107.3f, iconH = 114.2f, rotationDeg = 20f),
    GuideFeature(R.drawable.ic_guide_exclusive_notes,
        "专属真相笔记", "当内容完整，即可开启魔镜，生成深度分析真相报告",
        textRightAligned = false, textX = 155f, textY = 99f, textW = 155f,
        iconCx = 68f, iconCy = 136f, iconW = 123f, iconH = 153f, rotationDeg = -25f),
    GuideFeature(R.drawable.ic_guide_mirror_credit,
        "魔镜开启消耗额度", "每次开启魔镜会消耗1次额度，新用户赠送3次",
        textRightAligned = false, textX = 0f, textY = 179f, textW = 155f,
        iconCx = 225f, iconCy = 200f, iconW = 90.3f, iconH = 77.7f, rotationDeg = 12f),
)
