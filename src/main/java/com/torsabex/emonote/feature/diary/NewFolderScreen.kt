/*
 * Shows a full-screen sheet for creating a folder: the user edits a name, optionally picks a cover
 * image from the photo picker and toggles a lock flag. All of this lives in remembered
 * MutableState values that the three pill rows read and write. Two gestures finish the screen:
 * tapping the backdrop layer, or dragging the sheet down past a distance threshold. Both go
 * through commit, whose shared AtomicBoolean lets only the first attempt reach onCreate or onBack.
 * A trimmed non-empty name creates the folder with the current lock flag and cover; a blank name
 * just goes back.
 */
package com.torsabex.emonote.feature.diary

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.common.swipeDownDismissesKeyboard
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.delay

@Composable
fun NewFolderScreen(
    onCreate: (String, Boolean, Uri?) -> Unit,
    onBack: () -> Unit,
) {
    // The default name starts fully selected, so the first keystroke replaces it. The
    // LaunchedEffect applies the same selection again before focusing.
    val name = remember { mutableStateOf(TextFieldValue("新建文件夹1", selection = TextRange(0, "新建文件夹1".length))) }
    val locked = remember { mutableStateOf(false) }
    val cover = remember { mutableStateOf<Uri?>(null) }
    // The commit gate is remembered for as long as this composition lives and is never cleared.
    // Once one commit path has run, a later backdrop tap or drag release does nothing.
    val commitGate = remember { AtomicBoolean(false) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // The 120 dp threshold is converted to pixels for the current density so it can be compared
    // with raw drag deltas. At a density of 2.0, for example, the sheet must be dragged more than
    // 240 px.
    val dismissThreshold = with(LocalDensity.current) { 120.dp.toPx() }
    // The sheet is drawn at this animated value, not at the raw drag value. Setting dragOffset
    // back to 0 therefore springs the sheet back into place instead of snapping it.
    val animatedOffset by animateFloatAsState(
        targetValue = dragOffset.floatValue,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 400f),
        label = "dragOffset",
    )

    // A null result means nothing was picked, so any cover chosen earlier stays as it is.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) cover.value = uri
    }

    // Select the whole name first, then focus the field and show the keyboard.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so this delayed focus sequence runs once when the screen
        // enters composition, not on every recomposition.
        delay(400)
        // The selection is rebuilt from the current text length, so it covers the whole text even
        // if the text changed during the delay.
        name.value = name.value.copy(selection = TextRange(0, name.value.text.length))
        focusRequester.requestFocus()
        // The keyboard is shown 100 ms after the focus request. If no keyboard controller is
        // available, the call is skipped.
        delay(100)
        keyboard?.show()
    }

    // Tapping the background commits the new folder.
    val screenInteractionSource = remember { MutableInteractionSource() }

    // The backdrop click layer is declared before the sheet, so the sheet is drawn on top of it.
    Box(modifier = Modifier.fillMaxSize().swipeDownDismissesKeyboard()) {
        // Full-screen background, clickable to commit the new folder
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = screenInteractionSource,
                    indication = null,
                ) { commit(commitGate, onCreate, onBack, name, locked, cover) },
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {

            // Sheet: dragging it down past the threshold commits the new folder.
            Column(
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(0, max(0f, animatedOffset).toInt()) }
                .pointerInput(Unit) {
                    // Only the release decides whether to commit; intermediate drag events just
                    // move the sheet.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            if (dragOffset.floatValue > dismissThreshold) {
                                commit(commitGate, onCreate, onBack, name, locked, cover)
                                // The offset is reset after a commit as well, so the sheet
                                // animates back. The gate keeps any further drags from committing
                                // a second time.
                                dragOffset.floatValue = 0f
                            } else {
                                dragOffset.floatValue = 0f
                            }
                        },
                        onDragCancel = { dragOffset.floatValue = 0f },
                        onVerticalDrag = { _, dragAmount ->
                            dragOffset.floatValue = max(0f, dragOffset.floatValue + dragAmount)
                        },
                    )
                }
                .clip(RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                .background(hex(0x6B6B6B), RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This is the grab handle, a small translucent bar centred at the top of the sheet.
            Box(
                modifier = Modifier
                    .padding(top = 17.dp)
                    .size(48.dp, 6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White.copy(alpha = 0.3f)),
            )
            Spacer(Modifier.height(24.dp))
            Text(
                text = "新建文件夹",
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(32.dp))

            // weight(1f) gives the form the height left over after the header, and the form
            // scrolls inside that space when its content is taller.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 21.dp)
                    .padding(top = 40.dp),
                verticalArrangement = Arrangement.spacedBy(30.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Pill 1: 文件夹名称（无 onClick）
                Pill {
                    // Each edit replaces the whole TextFieldValue, so the cursor and selection are
                    // kept as well as the text.
                    BasicTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester),
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White.copy(alpha = 0.9f)),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.White),
                    )
                    // The clear icon appears only while there is text. Clearing the field means a
                    // commit will call onBack instead of onCreate.
                    if (name.value.text.isNotEmpty()) {
                        Icon(
                            imageVector = Icons.Filled.Cancel,
                            contentDescription = "清空",
                            modifier = Modifier.size(18.dp).clickable { name.value = TextFieldValue("") },
                            tint = Color.White.copy(alpha = 0.5f),
                        )
                    }
                }

                // Pill 2: 图片（图标 + "选取图片" 在同一 Row），点击打开相册
                Pill(onClick = {
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) {
                    // Once a cover is picked, a cropped thumbnail of the chosen image replaces the
                    // placeholder icon.
                    if (cover.value != null) {
                        AsyncImage(
                            model = cover.value,
                            contentDescription = null,
                            modifier = Modifier.size(25.dp).clip(RoundedCornerShape(5.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Outlined.Image,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.White.copy(alpha = 0.9f),
                        )
                    }
                    Spacer(Modifier.size(10.dp))
                    // The label switches to the change-cover text as soon as a cover Uri is set.
                    Text(
                        text = if (cover.value == null) "选取图片" else "更换封面",
                        color = Color.White.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The weighted spacer pushes the chevron to the row's trailing edge.
                    Spacer(Modifier.weight(1f))
                    Icon(
                        imageVector = Icons.Filled.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.White.copy(alpha = 0.6f),
                    )
                }

                // Pill 3: 锁定（图标 + "锁定" 在同一 Row）
                Pill(onClick = { locked.value = !locked.value }) {
                    // The icon tracks the locked flag that commit later passes to onCreate.
                    Icon(
                        imageVector = if (locked.value) Icons.Filled.Lock else Icons.Outlined.LockOpen,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White.copy(alpha = 0.9f),
                    )
                    Spacer(Modifier.size(10.dp))
                    Text(
                        text = if (locked.value) "已锁定" else "锁定",
                        color = Color.White.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.weight(1f))
                }

                Spacer(Modifier.height(24.dp))
            }
            }
        }
    }
}

@Composable
private fun Pill(onClick: (() -> Unit)? = null, content: @Composable RowScope.() -> Unit) {
    // The same 20 dp rounded shape is used for clip, background and border so all three share the
    // same corners.
    val base = Modifier
        .fillMaxWidth()
        .height(50.dp)
        .clip(RoundedCornerShape(20.dp))
        .background(hex(0x7A7A7A), RoundedCornerShape(20.dp))
        .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(20.dp))
    // A pill is clickable only when an onClick is supplied. The name pill passes none, so taps on
    // it go to the text field.
    val click = if (onClick != null) base.clickable(onClick = onClick) else base
    // Padding is applied after clickable, so the whole 50 dp pill, including its padded edges,
    // responds to taps.
    Row(
        modifier = click.padding(horizontal = 25.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

private fun commit(
    commitGate: AtomicBoolean,
    onCreate: (String, Boolean, Uri?) -> Unit,
    onBack: () -> Unit,
    name: MutableState<TextFieldValue>,
    locked: MutableState<Boolean>,
    cover: MutableState<Uri?>,
) {
    // compareAndSet lets exactly one caller switch the gate from false to true. Every later
    // caller, from either gesture, returns here without doing anything.
    if (!commitGate.compareAndSet(false, true)) return
    // Surrounding whitespace is dropped, so "  trip " is saved as "trip" and a name of only spaces
    // counts as empty.
    val trimmed = name.value.text.trim()
    // An empty name creates nothing and simply leaves the screen through onBack.
    if (trimmed.isNotEmpty()) onCreate(trimmed, locked.value, cover.value) else onBack()
}
