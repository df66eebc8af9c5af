/*
 * Shows a full-screen action sheet for one diary: a dimming scrim, a live cover preview card and a
 * menu to lock or unlock, rename, change the cover or delete. The local flag shown drives the
 * enter and exit animations. Every action that closes the sheet goes through dismissWith, which
 * sets shown to false, waits for the 220 ms exit tween and only then runs the caller's callback.
 * Rename and delete open overlay dialogs on top of the sheet without closing it. A picked cover
 * first updates the preview from the local uri, then onCover runs after the fade.
 */
package com.torsabex.emonote.feature.diary

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torsabex.emonote.core.network.RemoteImage
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.common.swipeDownDismissesKeyboard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * 长按日记弹出的操作面板:全屏蒙层 + 封面预览卡片 + 圆角操作菜单(上锁/解锁、重新命名、添加(更换)封面、删除)。
 * 重新命名与删除确认以对话框叠加在面板之上。
 */
@Composable
fun DiaryCardActionSheet(
    diary: DiaryUi,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
    onCover: (Uri) -> Unit,
    onDelete: () -> Unit,
    /** 未上锁 → 上锁(面板收起后依次调用 onLock 与 onDismiss)。 */
    onLock: () -> Unit,
    /** 已上锁 → 解锁。 */
    onUnlock: () -> Unit = {},
) {
    // Runs the delayed dismissWith callbacks. Because the scope is tied to this composition, a
    // callback still inside its 220 ms wait is cancelled if the sheet leaves composition first.
    val scope = rememberCoroutineScope()
    // Starts false so the first frame draws at alpha 0 and scale 0.9. The LaunchedEffect then
    // flips it to true, and that change animates the sheet in.
    var shown by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Holds the uri picked in this session. The preview and the "change cover" label use it before
    // the diary model itself reflects the new cover.
    var pickedCover by remember { mutableStateOf<Uri?>(null) }

    // 入场:蒙层淡入 + 内容轻微放大
    LaunchedEffect(Unit) { shown = true }
    // The tween length depends on direction: 280 ms in and 220 ms out. The 220 must stay equal to
    // the delay in dismissWith, or callbacks fire before or after the fade ends.
    val scrimAlpha by animateFloatAsState(if (shown) 1f else 0f, animationSpec = tween(if (shown) 280 else 220), label = "scrim")
    val dialogScale by animateFloatAsState(if (shown) 1f else 0.9f, animationSpec = tween(if (shown) 280 else 220), label = "scale")

    // PickVisualMedia returns null when the user backs out of the picker; then nothing happens and
    // the sheet stays open.
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            pickedCover = uri          // 预览先用本地 uri
            // Setting the preview before dismissing lets the new image show during the 220 ms
            // fade, before onCover hands the uri to the caller.
            dismissWith(scope, { shown = false }) { onCover(uri) }
        }
    }

    // 下滑收起键盘
    BoxWithConstraints(Modifier.fillMaxSize().swipeDownDismissesKeyboard()) {
        // maxHeight.value is in dp. For example, a 700 dp screen gives 350, while a 900 dp screen
        // gives 450, which is capped to 400.
        val previewH = minOf(400f, maxHeight.value * 0.5f)  // 封面卡高:屏高一半,最多 400dp
        // 蒙层:点击收起面板
        Box(
            Modifier.fillMaxSize().alpha(scrimAlpha).background(Color.Black.copy(alpha = 0.5f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    // Tapping the dimmed area closes the sheet with no other action; the ripple is
                    // suppressed by the null indication.
                    dismissWith(scope, { shown = false }, onDismiss)
                },
        )
        // While shown is true the content is fully opaque and only scales from 0.9 to 1. Once
        // shown turns false, its alpha follows scrimAlpha, so content and scrim fade out together
        // over 220 ms.
        Column(
            // 收起时随蒙层一同淡出
            modifier = Modifier.fillMaxSize().alpha(if (shown) 1f else scrimAlpha).scale(dialogScale),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Receives pickedCover so a freshly picked image takes precedence over the diary's
            // stored cover.
            CardPreview(diary, pickedCover, previewH,
                modifier = Modifier.padding(horizontal = 30.dp).offset(y = (-10).dp))
            // The lock path calls onLock and then onDismiss after the fade, while unlock calls
            // only onUnlock. The delete row is hidden for the default diary, and the cover label
            // switches as soon as a cover is picked.
            ActionCard(
                isLocked = diary.locked,
                hasCover = diary.hasCover || pickedCover != null,
                deletable = !diary.isDefault,
                onUnlock = { dismissWith(scope, { shown = false }, onUnlock) },
                onLock = { dismissWith(scope, { shown = false }) { onLock(); onDismiss() } },
                onRename = { showRename = true },
                onCover = {
                    coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                onDelete = { showDeleteConfirm = true },
                modifier = Modifier.padding(horizontal = 30.dp).offset(y = (-3).dp),
            )
            // 底部留白
            Spacer(Modifier.height(56.dp))
        }
        // Both dialogs are composed after the Column inside the same box, so they draw above the
        // sheet and capture taps.
        if (showRename) {
            // RenameDialog already trims the name. A blank result therefore calls onDismiss
            // instead of onRename, and in both cases the sheet fades out first.
            RenameDialog(
                initial = diary.title,
                onCancel = { showRename = false },
                onConfirm = { name ->
                    showRename = false
                    // 空名视为取消,直接收起
                    dismissWith(scope, { shown = false }) { if (name.isNotBlank()) onRename(name) else onDismiss() }
                },
            )
        }
        // Cancelling only hides this dialog and leaves the sheet open; confirming fades the sheet
        // out before onDelete runs.
        if (showDeleteConfirm) {
            DeleteConfirmDialog(
                onCancel = { showDeleteConfirm = false },
                onConfirm = {
                    showDeleteConfirm = false
                    dismissWith(scope, { shown = false }, onDelete)
                },
            )
        }
    }
}

// ─── 内部组件 ─────────────────────────────────────────────────────────────

/** 收起面板(淡出+缩小),等动画结束后再执行动作。 */
private fun dismissWith(scope: CoroutineScope, hide: () -> Unit, then: () -> Unit) {
    // hide() runs first so the exit animation starts immediately. The 220 ms delay matches the
    // exit tween, and then() runs on the composition's scope after the fade.
    scope.launch { hide(); delay(220); then() }
}

/** 封面实时预览卡片:封面图(或纯色底) + 底部标题栏。 */
@Composable
private fun CardPreview(ui: DiaryUi, uri: Uri?, h: Float, modifier: Modifier = Modifier) =
    Box(
        modifier = modifier.fillMaxWidth().height(h.dp)
            .clip(RoundedCornerShape(20.dp))
            .border(0.2.dp, AppColor.phoneButtonBorder, RoundedCornerShape(20.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The precedence is: freshly picked uri, then local cover, then non-empty remote URL, then
        // a plain grey fill. For example, with a picked uri and a remote URL, the uri is shown.
        when {                                     // 新选的封面优先用本地 uri 预览
            uri != null -> AsyncImage(uri, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // 其次本地封面,再次远端封面
            ui.coverLocal != null -> AsyncImage(ui.coverLocal, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // An empty URL string counts as no cover, the same as null, so the grey fill is used.
            !ui.coverUrl.isNullOrEmpty() -> RemoteImage(ui.coverUrl, Modifier.fillMaxSize())
            else -> Box(Modifier.fillMaxSize().background(hex(0x7B7B7B)))   // 无封面:纯色底
        }
        // 有封面时叠一层暗色
        if (uri != null || ui.hasCover) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.18f)))
        // 底部标题栏:半透明深底 + 左、上两条细亮线
        Row(
            Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth().height(50.dp)
                .clip(RoundedCornerShape(bottomStart = 20.dp, bottomEnd = 20.dp))
                .background(Color.Black.copy(alpha = 0.5f))
                .drawWithContent {
                    // The content is drawn first so the highlight lines lie over it. Each 1 dp
                    // stroke is centred on the row's edge, so the part outside the bounds is cut
                    // off by the earlier clip.
                    drawContent()
                    val c = Color.White.copy(alpha = 0.10f)
                    val inset = 1.dp.toPx()
                    drawLine(c, Offset(0f, 0f), Offset(0f, size.height), strokeWidth = inset)      // 左边线
                    drawLine(c, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = inset)       // 顶边线
                    // A fainter second line one stroke-width below the top edge softens the top
                    // highlight into a gradient-like edge.
                    drawLine(Color.White.copy(alpha = 0.05f),
                        Offset(0f, inset), Offset(size.width, inset), strokeWidth = inset)
                }
                .padding(start = 17.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(ui.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
    }

/** 圆角操作菜单:上锁(解锁)/重新命名/添加(更换)封面/删除。 */
@Composable
private fun ActionCard(
    isLocked: Boolean,
    hasCover: Boolean,
    deletable: Boolean,
    onUnlock: () -> Unit,
    onLock: () -> Unit,
    onRename: () -> Unit,
    onCover: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) = Column(
    modifier.width(200.dp).clip(RoundedCornerShape(20.dp))
        .background(hex(0xB3B3B3), RoundedCornerShape(20.dp))
        .background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(20.dp))
        .padding(vertical = 7.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Top,
) {
    // The first row switches its icon, label and callback on the current lock state, so exactly
    // one of lock or unlock is offered.
    if (isLocked) ActionRow(Icons.Filled.LockOpen, "解锁", onClick = onUnlock)
    else ActionRow(Icons.Filled.Lock, "上锁", onClick = onLock)
    Separator()
    ActionRow(Icons.Filled.Edit, "重新命名", onClick = onRename)
    Separator()
    // The label depends on hasCover, which the caller also sets true once a cover has been picked
    // in this session.
    ActionRow(Icons.Filled.Image, if (hasCover) "更换封面" else "添加封面", onClick = onCover)
    // The separator lives inside the same branch as the delete row, so no trailing divider appears
    // when deletion is hidden.
    if (deletable) {
        Separator()
        ActionRow(Icons.Filled.Delete, "删除", hex(0xD9483B), onDelete)
    }
}

/**
 * The 163 dp width matches Separator so dividers line up with the rows. The weighted spacer pushes
 * the icon left and the label right, and the null indication removes the press ripple.
 */
@Composable
private fun ActionRow(icon: ImageVector, title: String, tint: Color = hex(0x444444), onClick: () -> Unit) = Row(
    Modifier.width(163.dp).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
        .padding(vertical = 13.5.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
) {
    Icon(icon, null, Modifier.width(20.dp), tint = tint)
    Spacer(Modifier.weight(1f))
    Text(title, color = tint, fontSize = 12.sp, fontWeight = FontWeight.Medium)
}

/**
 * A 0.5 dp grey divider sized to the action rows.
 */
@Composable
private fun Separator() = Box(Modifier.width(163.dp).height(0.5.dp).background(hex(0xAFAFAF)))

/**
 * The edited name lives only in this dialog. It is seeded from initial once and is not reset if
 * initial changes while the dialog stays open.
 */
@Composable
private fun RenameDialog(initial: String, onCancel: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf(initial) }
    // Tapping outside the card counts as cancel, the same as the cancel button.
    DialogScrim(onDismiss = onCancel) {
        Text("重新命名", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Box(Modifier.fillMaxWidth().height(44.dp).background(hex(0xDBDBDB, 0.2f)), contentAlignment = Alignment.Center) {
            BasicTextField(
                value = name, onValueChange = { name = it },
                textStyle = TextStyle(color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
                cursorBrush = SolidColor(Color.White),
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            )
        }
        // The name is trimmed before confirming, so " trip " becomes "trip" and whitespace-only
        // becomes "", which the caller treats as a cancel.
        DialogButtons("确定", isPrimary = true, onCancel = onCancel) { onConfirm(name.trim()) }
    }
}

/**
 * The text warns that the diaries inside are deleted too; confirming only reports the choice, and
 * the actual deletion is left to onConfirm.
 */
@Composable
private fun DeleteConfirmDialog(onCancel: () -> Unit, onConfirm: () -> Unit) {
    DialogScrim(onDismiss = onCancel) {
        Text("删除此文件夹？", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Text("文件夹内的日记将一并删除，此操作无法撤销", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, textAlign = TextAlign.Center)
        DialogButtons("删除", danger = true, onCancel = onCancel, onConfirm = onConfirm)
    }
}

/** 居中对话框:全屏蒙层点击即取消,中间为圆角卡片。 */
@Composable
private fun DialogScrim(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        // A fixed 280 dp card; its children are stacked with 12 dp gaps by spacedBy rather than by
        // their own padding.
        Column(
            Modifier.width(280.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(hex(0x6B6B6B))
                .border(0.2.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(20.dp))
                .padding(horizontal = 20.dp, vertical = 16.dp)
                // 吞掉卡片内的点击,避免穿透到蒙层
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }

/** 取消 + 确认按钮:danger 为红底,isPrimary 为白底。 */
@Composable
private fun DialogButtons(
    confirmTitle: String,
    isPrimary: Boolean = false,
    danger: Boolean = false,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) =
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The cancel button always has the same translucent style and, unlike the action rows,
        // keeps the default click indication.
        Box(Modifier.size(100.dp, 30.dp).clip(RoundedCornerShape(20.dp)).background(hex(0xDBDBDB, 0.2f)).border(0.2.dp, AppColor.phoneButtonBorder, RoundedCornerShape(20.dp)).clickable { onCancel() }, contentAlignment = Alignment.Center) {
            Text("取消", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // Danger takes priority over isPrimary: danger gives red, isPrimary alone gives white, and
        // neither gives translucent grey.
        Box(
            Modifier.size(100.dp, 30.dp).clip(RoundedCornerShape(20.dp))
                .background(if (danger) hex(0xD9483B) else if (isPrimary) Color.White else hex(0xDBDBDB, 0.2f))
                .clickable { onConfirm() },
            contentAlignment = Alignment.Center,
        ) {
            // Dark text is used only on the white primary background; red and grey backgrounds
            // keep white text.
            Text(confirmTitle, color = if (isPrimary && !danger) AppColor.loginBackground else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
