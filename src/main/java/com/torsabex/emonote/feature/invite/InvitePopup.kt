/*
 * Shows a full-screen invite dialog that loads the user's invite code and reward count from the
 * view model, and lets the user save or share a poster image built from them. Taps on the backdrop
 * or the close button call onClose, while taps inside the card are swallowed. On API 28 and below,
 * saving first requests storage write permission; the pendingSave flag carries that request across
 * to the permission result. Save and share outcomes appear as a toast string that clears itself
 * after 1.6 seconds, and all sizes scale from a 342-wide design by popup width.
 */
package com.torsabex.emonote.feature.invite

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.torsabex.emonote.R
import com.torsabex.emonote.core.util.InvitePoster
import com.torsabex.emonote.designsystem.hex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Invite a friend popup (Sheet "邀请好友").
 * 设计坐标 342×370(只提取比例)，按弹窗宽度等比缩放。
 */
@Composable
fun InvitePopup(onClose: () -> Unit, vm: InviteViewModel = hiltViewModel()) {
    // Any change to the state recomposes the dialog; the code is empty until load() fills it.
    val ui by vm.ui.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null value hides the toast; any other value is shown as the message and also re-keys the
    // timer effect below.
    var toast by remember { mutableStateOf<String?>(null) }
    // Set only between launching the permission request and receiving its result, so a result that
    // this dialog did not ask for never starts a save.
    var pendingSave by remember { mutableStateOf(false) }

    // Does nothing while the code is still empty, so taps made before loading finishes are dropped
    // silently.
    val savePoster: () -> Unit = {
        if (ui.code.isNotEmpty()) {
            scope.launch {
                // The poster is built and written on the IO dispatcher; the toast is then set back
                // on the composition scope.
                val saved = withContext(Dispatchers.IO) {
                    InvitePoster.saveToAlbum(ctx, ui.code, ui.status?.inviterReward ?: 1)
                }
                toast = if (saved) "已保存到相册" else "保存失败，请检查相册权限"
            }
        }
    }

    // The callback reads the flag and clears it before acting, so one grant starts at most one
    // save.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val wasPending = pendingSave
        pendingSave = false
        // A grant saves right away; a denial while a save was pending shows a permission hint
        // instead of saving.
        if (ok && wasPending) {
            savePoster()
        } else if (wasPending) {
            toast = "保存失败，请允许相册权限"
        }
    }

    // Android 9 及以下保存到相册需要存储写权限
    val requestPosterSave: () -> Unit = {
        val needsLegacyPermission =
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
        if (needsLegacyPermission) {
            // The flag must be set before launch so the callback can tell this request apart from
            // any other result.
            pendingSave = true
            launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            // On API 29 and above, or when permission is already granted, the save runs with no
            // prompt.
            savePoster()
        }
    }

    val sharePoster: () -> Unit = {
        if (ui.code.isNotEmpty()) {
            // Like saving, sharing is skipped while the code is empty, and the reward falls back
            // to 1.
            scope.launch {
                val intent = withContext(Dispatchers.IO) {
                    InvitePoster.createShareIntent(
                        ctx,
                        ui.code,
                        ui.status?.inviterReward ?: 1
                    )
                }
                // A null intent from the poster helper becomes a failure toast instead of a crash.
                if (intent != null) {
                    ctx.startActivity(intent)
                } else {
                    toast = "分享失败"
                }
            }
        }
    }

    // The Unit key runs load() once, when the dialog first enters composition.
    LaunchedEffect(Unit) { vm.load() }
    // Setting a different message cancels the running delay and restarts the 1600 ms timer;
    // setting the same string again does not change the state, so the current timer keeps running.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(1600)
            toast = null
        }
    }

    // The full-screen box acts as the backdrop; its indication-free click closes the dialog.
    BoxWithConstraints(
        Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // 宽度取屏宽 85%，上限 342：大屏不超原尺寸。
        val popupWidth = (maxWidth * 0.85f).coerceAtMost(342.dp)
        // Worked example: a 360 dp wide screen gives popupWidth 306 dp, scale ≈ 0.895 and k = 1.0.
        // The height is then 306 × 1.082 ≈ 331 dp, which passes the 1.15 × width cap of about 352
        // dp and is kept unless 80% of the screen height is smaller.
        val scale = popupWidth.value / 342f        // 圆角等比
        // 高度按宽度 1.082 倍，不超过屏高 80%。
        val popupHeight = (popupWidth.value * 1.082f).dp.coerceAtMost(maxHeight * 0.80f).coerceAtMost(popupWidth * 1.15f)
        // 字号系数 k：306 宽为 100%，更窄则按比例缩小（不低于 78%），更宽不放大。
        val k = (popupWidth.value / 306f).coerceIn(0.78f, 1f)

        // The empty click handler on the card consumes taps so they never reach the backdrop's
        // close handler.
        Box(
            Modifier
                .width(popupWidth)
                .height(popupHeight)
                .clip(RoundedCornerShape((32 * scale).dp))
                .background(Color.White, RoundedCornerShape((32 * scale).dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            contentAlignment = Alignment.TopStart,
        ) {
            // 上下留白用权重 Spacer 分配。
            Column(
                Modifier.fillMaxSize().padding(vertical = (20 * k).dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The weighted spacers (0.18, 0.08, 0.04, 0.08, 0.08, 0.18) share out only the
                // height left after the fixed-size children are measured.
                Spacer(Modifier.weight(0.18f))
                // 握手：头部装饰
                Image(
                    painter = painterResource(R.drawable.ic_handshake),
                    contentDescription = null,
                    modifier = Modifier.size((135 * k).dp, (70 * k).dp),
                    colorFilter = ColorFilter.tint(Color.Black),
                )
                Spacer(Modifier.weight(0.08f))
                Text("邀请好友", color = Color.Black, fontSize = (36 * k).sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(0.04f))
                // Falls back to 1 when status is null, the same value passed to the poster calls,
                // so the text matches the image.
                val reward = ui.status?.inviterReward ?: 1
                Text("获得${reward}次魔镜功能", color = Color.Black, fontSize = (20f * k).sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(0.08f))
                // Shows just the label with an empty code until loading completes.
                Text("我的邀请码：${ui.code}", color = Color.Black, fontSize = (20f * k).sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(0.08f))

                // At k = 1 the row is 130 + 12 + 90 = 232 dp wide, which fits inside a 306 dp
                // card.
                Row(horizontalArrangement = Arrangement.spacedBy((12 * k).dp), verticalAlignment = Alignment.Top) {
                    // 保存图片：130*k
                    Box(
                        Modifier.size((130 * k).dp, (40 * k).dp).clip(RoundedCornerShape((20 * k).dp))
                            .background(Color.Black)
                            .border((0.2f * k).dp, hex(0x6B6B6B), RoundedCornerShape((20 * k).dp))
                            .clickable(onClick = requestPosterSave),
                        contentAlignment = Alignment.Center,
                    ) { Text("保存图片", color = hex(0xF3F5F7), fontSize = (17 * k).sp, fontWeight = FontWeight.Black) }
                    // 分享：90*k
                    Box(
                        Modifier.size((90 * k).dp, (40 * k).dp).clip(RoundedCornerShape((20 * k).dp))
                            .background(Color.Black)
                            .border((0.2f * k).dp, hex(0x6B6B6B), RoundedCornerShape((20 * k).dp))
                            .clickable(onClick = sharePoster),
                        contentAlignment = Alignment.Center,
                    ) { Text("分享", color = hex(0xF3F5F7), fontSize = (17 * k).sp, fontWeight = FontWeight.Black) }
                }
                Spacer(Modifier.weight(0.18f))
                // The toast is the last child of the column, so when it appears it takes its
                // height from the weighted spacers and shifts the content above it upward.
                toast?.let {
                    Text(
                        it,
                        modifier = Modifier
                            .padding(top = (8 * k).dp)
                            .clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.75f))
                            .padding(horizontal = (14 * k).dp, vertical = (8 * k).dp),
                        color = Color.White, fontSize = (13 * k).sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // close ✕
            Box(
                Modifier.align(Alignment.TopEnd).padding((12 * k).dp).size((36 * k).dp).clip(CircleShape)
                    .background(hex(0xDBDBDB, 0.2f))
                    .border((0.2f * k).dp, hex(0x6B6B6B), CircleShape)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Close, "关闭", Modifier.size((14 * k).dp), tint = Color.Black) }
        }
    }
}
