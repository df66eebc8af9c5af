/*
 * Shows an archive editor as a bottom sheet that slides up over the screen and lets the user pick
 * a phase and edit a list of fields; a downward drag or a tap outside the sheet hands onBack to
 * model.save. ArchiveScreen holds the UI state, feeds phase, dropdown and editing state from
 * ArchiveViewModel into PhaseCard and FieldsCard, and sends each edit back through a model
 * callback. A string state moves the sheet from entering to resting to leaving. While resting,
 * onDragTouch reads raw MotionEvents and writes a drag offset that a spring follows, then calls
 * startExit once the release is far enough down. On Android 12 and up, an optional GraphicsLayer
 * is drawn blurred behind the sheet and shifted by the sheet's window position.
 */
package com.torsabex.emonote.feature.archive

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleStartEffect
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.common.swipeDownDismissesKeyboard
import kotlin.math.max
import kotlin.math.roundToInt
import androidx.compose.material3.Divider
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import com.torsabex.emonote.feature.common.NicknameRule
import com.torsabex.emonote.feature.profile.data.ArchiveFieldDef
import com.torsabex.emonote.feature.profile.data.DurationValue
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.feature.profile.data.ArchiveFieldEditor
import com.torsabex.emonote.feature.profile.data.TimeUnit
import android.view.MotionEvent
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.drawLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.math.abs
import kotlin.math.hypot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.zIndex
import com.torsabex.emonote.feature.profile.data.ArchivePhase

// The archive screen: it wires the view model, lifecycle, focus, drag and
// entry animation state together and lays out the sheet with its phase card and fields.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ArchiveScreen(
    layer: GraphicsLayer? = null,
    level: Float = 0f,
    onBack: () -> Unit,
    model: ArchiveViewModel = hiltViewModel(),
) {
    // Each start reloads and reopens the model, and stop or disposal always calls onClose, so leaving
    // and returning to the screen runs load and onOpen again.
    LifecycleStartEffect(Unit) { model.load(); model.onOpen(); onStopOrDispose { model.onClose() } }
    // The model's flows are read as Compose state, so a change in phase, dropdown or editing key
    // recomposes the screen.
    val phase      by model.phase.collectAsState()
    val showDrop   by model.showDropdown.collectAsState()
    val editingKey by model.editingKey.collectAsState()
    // Clicks on the scrim, sheet, rows and chips use this to drop keyboard focus before they act.
    val focusManager = LocalFocusManager.current

    val density   = LocalDensity.current
    // The platform touch slop is one of the two distances onDragTouch compares against before it
    // decides a gesture's direction.
    val touchSlop = LocalViewConfiguration.current.touchSlop

    // The field list comes from the current phase, so changing the phase can change which rows
    // FieldsCard shows.
    val fieldDefs = phase.fieldDefs

    // Release distance: a drag must pass this, after the dead zone, to close the sheet. At density
    // 3 it is 480 px.
    val threshold        = with(density) { 160.dp.toPx() }
    // Dead zone passed to onDragTouch as dragSlop: the first 24 dp of downward travel move
    // nothing, and the direction check waits for at least this distance.
    val tapMaxPx         = with(density) { 24.dp.toPx() }
    // A touch that starts at a raw screen y at or above this may begin a drag even when the list
    // is scrolled down.
    val safetyMarginPx   = with(density) { 140.dp.toPx() }


    // Shared by the scrolling field column and onDragTouch, which lets a drag start only when this
    // state cannot scroll back.
    val scrollState = rememberScrollState()


    // The screen height in dp is the distance the sheet travels on entry and exit, so it starts
    // and ends fully off-screen.
    val sheetHeightDp  = LocalConfiguration.current.screenHeightDp.dp
    val screenHeightPx = with(density) { sheetHeightDp.toPx() }


    // Window y of the blur box, updated on every layout pass and read only while drawing, so a
    // change redraws the blurred layer without recomposing.
    val anchorYPx = remember { mutableFloatStateOf(0f) }


    // Blur radius used on both axes of the render effect.
    val maxBlurRadiusPx = with(density) { 20.dp.toPx() }


    // BlurEffect relies on RenderEffect, which exists only from API 31 (S); below that the blur
    // box draws nothing of its own.
    val isAndroid12Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // Raw drag offset in px that onDragTouch writes; dragSmooth follows it with a spring.
    val dragTarget    = remember { mutableFloatStateOf(0f) }
    // Raw screen coordinates of the pointer-down. Raw values stay stable while the sheet moves
    // under the finger, which local coordinates would not.
    val downRawX      = remember { mutableFloatStateOf(0f) }
    val downRawY      = remember { mutableFloatStateOf(0f) }
    // True once a gesture has been judged vertical; only then does a move change the offset.
    val isSwiping     = remember { mutableStateOf(false) }
    // True once a gesture has been judged mostly horizontal; it stops any further direction check
    // until the pointer is lifted.
    val isDragLocked  = remember { mutableStateOf(false) }
    // Set on each pointer-down: whether the gesture may turn into a drag at all.
    val canStartDrag  = remember { mutableStateOf(false) }



    // A damping ratio of 0.75 is below 1, so the spring can overshoot past its target. Springing
    // back to 0 can briefly go negative, which is why readers clamp it with max(0f, ...).
    val dragSmooth = animateFloatAsState(
        targetValue = dragTarget.floatValue,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 400f),
        label = "dragSmooth",
    )

    // --- 入场动画状态机 ---
    val entryOffsetPx = remember { Animatable(screenHeightPx) }

    // Holds "entering", "resting" or "leaving": the entry effect moves it to resting, and
    // startExit moves it to leaving. Nothing in this document sets it back to resting, and touch
    // handling runs only while resting.
    val uiPhase = remember { mutableStateOf("entering") }


    //协程

    val coScope = rememberCoroutineScope()

    //入场动画状态机
    LaunchedEffect(Unit) {
        // The sheet starts one screen height down and slides to 0 in 300 ms. Only when this
        // finishes does the drag offset take over.
        entryOffsetPx.animateTo(0f, tween(300, easing = FastOutSlowInEasing))
        // Until this line runs, onDragTouch ignores every event, so a drag cannot fight the entry
        // animation.
        uiPhase.value = "resting"
    }


    /// ———— 抽屉偏移值
    val sheetOffsetPx = when (uiPhase.value) {
        "entering" -> entryOffsetPx.value
        "resting" -> max(0f, dragSmooth.value)
        else -> entryOffsetPx.value

    }






    //页面结构

    Box(Modifier.fillMaxSize().swipeDownDismissesKeyboard().imePadding(),
        contentAlignment = Alignment.TopStart
    ) {

        //scrim
        val scrimInteraction = remember { MutableInteractionSource() }
        // A full-screen tap target under the sheet; it is hit only where no part of the sheet
        // takes the tap, such as the status-bar strip or the gap above a sheet that is moved down.
        // It clears focus and saves without the slide-out used by the drag exit.
        Box(Modifier.fillMaxSize().clickable(
            interactionSource = scrimInteraction,
            indication = null,//（Ripple或Dim）允许填null
            onClick = {
                clearFocusAndSave(focusManager, model, onBack)
            },
        ))
        //抽屉
        Box(Modifier.fillMaxSize().statusBarsPadding(),
            contentAlignment = Alignment.TopStart) {
            // Only the top corners are rounded; the bottom edge sits at the screen bottom.
            val sheetShape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp, bottomStart = 0.dp, bottomEnd = 0.dp)

            //毛玻璃
            Box(Modifier.fillMaxWidth()
                .fillMaxSize()
                .offset { IntOffset(x = 0, y = sheetOffsetPx.roundToInt()) }
                .onGloballyPositioned { anchorYPx.floatValue = it.positionInWindow().y }
                .shadow(30.dp, sheetShape, clip = false, ambientColor = Color.Black.copy(alpha = 0.5f), spotColor = Color.Black.copy(alpha = 0.5f))
                .clip(sheetShape)
            ) {
                // With no layer or on an older API this box has no content, and only its shadow
                // and clip shape remain.
                if (layer != null && isAndroid12Plus) {
                    // The blur is applied as a render effect on this box's own graphics layer, so
                    // the layer drawn inside it is blurred, with edge pixels clamped. It is
                    // clipped again to the sheet shape.
                    Box(Modifier.matchParentSize().clip(sheetShape).graphicsLayer{ renderEffect = BlurEffect(maxBlurRadiusPx, maxBlurRadiusPx, TileMode.Clamp) }
                        .drawWithContent {
                            // The layer is drawn shifted by the box's window y, so it lines up
                            // with the window while the sheet moves.
                            drawOffsetLayer(level, anchorYPx, layer, this)
                        })
                }
            }

            //内容
            val contentInteraction = remember { MutableInteractionSource() }
            // The content column takes the same offset as the blur box, so the two move as one
            // sheet. Its motionEventSpy only watches events and does not consume them, so
            // scrolling and clicks still receive the same touches.
            Column(modifier = Modifier.fillMaxWidth()
                .fillMaxSize()
                .offset { IntOffset(x = 0, y = sheetOffsetPx.roundToInt()) }
                .motionEventSpy { onDragTouch(scrollState, safetyMarginPx, touchSlop, tapMaxPx,
                    threshold, uiPhase, downRawX, downRawY, isSwiping, isDragLocked, canStartDrag,
                    dragTarget, model, coScope, entryOffsetPx, dragSmooth, screenHeightPx, onBack, it) }
                .background(hex(0x6B6B6B), sheetShape)
                .drawWithContent {
                    // Content is drawn first, so the outline stroke lies on top of it.
                    drawContent()
                    // r matches the 32 dp corner radius of sheetShape, so the path traces the same
                    // rounded top edge.
                    val r = 32.dp.toPx(); val w = size.width
                    // The path runs from the left edge at height r, around the top-left corner,
                    // along the top and around the top-right corner, ending at (w, r). Only the
                    // top edge and corners get the hairline; the sides and bottom do not.
                    val p = Path().apply {
                        moveTo(0f, r); arcTo(Rect(0f, 0f, 2 * r, 2 * r), 180f, 90f, false)
                        lineTo(w - r, 0f); arcTo(Rect(w - 2 * r, 0f, w, 2 * r), 270f, 90f, false)
                    }
                    // A 0.3 dp stroke at 15% white gives a faint highlight on the top rim.
                    drawPath(p, Color.White.copy(alpha = 0.15f), style = Stroke(0.3.dp.toPx()))
                }
                .clickable(
                    interactionSource = contentInteraction,
                    indication = null,
                    onClick = {
                        focusManager.clearFocus()
                        model.dismissInlineEditors()
                    }),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                // The inner column fills the sheet so the scrolling child below can take the
                // remaining height with weight(1f).
                Column(modifier = Modifier.fillMaxSize()) {
                    // 拉手区域
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 17.dp, bottom = 24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The drag handle is drawn only; dragging is handled by onDragTouch on the
                        // whole sheet, not by this bar.
                        Box(
                            modifier = Modifier
                                .size(width = 48.dp, height = 6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(Color.White.copy(alpha = 0.3f))
                        )
                    }


                    // 标题
                    Text(
                        text = "档案",
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(bottom = 32.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    //这里处理滚动
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(scrollState)
                            .padding(top = 42.dp),
                        verticalArrangement = Arrangement.spacedBy(42.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Tapping the card toggles the dropdown through the model, and choosing an
                        // item changes the phase, which can also change fieldDefs.
                        PhaseCard(phase, showDrop, { model.toggleDropdown() }, { model.changePhase(it) })
                        // Text edits are written straight into model.values, while option and
                        // duration choices go through model methods. Only the key in editingKey is
                        // shown expanded.
                        FieldsCard(fieldDefs, model.values, model.durations, editingKey,
                            { model.toggleEditing(it) }, { k, v -> model.values[k] = v },
                            { k, v -> model.commitOption(k, v) },
                            { k, d -> model.setDurationValue(k, d) })
                        // The last spacer takes the navigation bar's height, so the final row can
                        // scroll clear of the bar.
                        Spacer(Modifier.size(4.dp)); Spacer(Modifier.navigationBarsPadding())
                    }
                }
            }
        }
    }
}

/**
 * Draws all field rows in one rounded card, with a divider before every row but the first. A key
 * missing from texts shows as an empty string, and a key missing from durations passes null. The
 * single selectedKey means at most one row is expanded at a time.
 */
@Composable
private fun FieldsCard(
    fields: List<ArchiveFieldDef>,
    texts: Map<String, String>,
    durations: Map<String, DurationValue>,
    selectedKey: String?,
    onSelect: (String) -> Unit,
    onTextChange: (String, String) -> Unit,
    onOptionSelect: (String, String) -> Unit,
    onDurationChange: (String, DurationValue) -> Unit,
) {
    // The 24 dp shape is used both to clip the background and as the corner radius of the 1 px
    // outline drawn behind the rows.
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 21.dp)
            .clip(shape)
            .background(hex(0x7A7A7A), shape)
            .then(Modifier.drawBehind {
                drawRoundRect(Color.White.copy(alpha = 0.10f), cornerRadius = CornerRadius(24.dp.toPx()), style = Stroke(1f))
            })
            .padding(horizontal = 25.dp),
    ) {
        fields.forEachIndexed { idx, field ->
            if (idx > 0) Divider(thickness = 0.5.dp, color = Color.White.copy(alpha = 0.10f))
            // A field with no stored text is shown as empty, which lets option and duration rows
            // fall back to their default value.
            val raw = texts[field.key] ?: ""
            // The nickname field is shown in its sanitized form.
            val cleaned = if (field.key == "当前称呼") NicknameRule.sanitize(raw) else raw
            // Each row gets callbacks already bound to its own key, so FieldRow never handles keys
            // itself.
            FieldRow(
                def = field,
                text = cleaned,
                value = durations[field.key],
                expanded = selectedKey == field.key,
                onClick = { onSelect(field.key) },
                onTextChange = { onTextChange(field.key, it) },
                onOptionSelect = { onOptionSelect(field.key, it) },
                onDurationChange = { onDurationChange(field.key, it) },
            )
        }
    }
}

// One labelled field row of the archive screen that shows either an editable text,
// a choice list or a duration input.
@Composable
private fun FieldRow(
    def: ArchiveFieldDef,
    text: String,
    value: DurationValue?,
    expanded: Boolean,
    onClick: () -> Unit,
    onTextChange: (String) -> Unit,
    onOptionSelect: (String) -> Unit,
    onDurationChange: (DurationValue) -> Unit,
) {
    // Used to drop focus from any text field when a choice or duration row is tapped.
    val focusManager = LocalFocusManager.current
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    // Text rows keep focus so typing can go on; other editor types clear focus
                    // before toggling.
                    if (def.editor !is ArchiveFieldEditor.Text) focusManager.clearFocus()
                    // The row toggles through onSelect, which moves the editing key in the model.
                    onClick()
                }
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = def.key,
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.9f),
            )
            Spacer(Modifier.weight(1f))
            // The editor type picks the right-hand side: an inline text field, or a current value
            // with a chevron that opens a panel below the row.
            when (def.editor) {
                is ArchiveFieldEditor.Text -> {
                    // The nickname row is found by its key string, the same one FieldsCard checks.
                    val isNickname = def.key == "当前称呼"
                    val hostText = remember { mutableStateOf(text) }
                    // For rows other than the nickname, the local copy is brought in line with the
                    // passed text on each recomposition.
                    if (!isNickname && hostText.value != text) hostText.value = text
                    // The shown value always comes from text, so an edit appears only after the
                    // new text comes back from the model.
                    BasicTextField(
                        value = if (isNickname) NicknameRule.sanitize(text) else text,
                        onValueChange = { raw -> onFieldTextChanged(isNickname, onTextChange, hostText, raw) },
                        textStyle = MaterialTheme.typography.bodyLarge.copy(
                            color = Color.White.copy(alpha = 0.6f),
                            textAlign = TextAlign.End,
                        ),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                        modifier = Modifier.width(160.dp),
                    )
                }
                is ArchiveFieldEditor.Options -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // An empty stored choice shows the field's default value instead.
                        Text(
                            text = text.ifEmpty { def.defaultValue },
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color.White.copy(alpha = 0.6f),
                        )
                        // The chevron turns 90 degrees when this row is the expanded one.
                        Text(
                            text = "›",
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 15.sp,
                            modifier = Modifier.graphicsLayer { rotationZ = if (expanded) 90f else 0f },
                        )
                    }
                }
                is ArchiveFieldEditor.Duration -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // With no duration, or one whose display is empty, the field's default
                        // value is shown.
                        Text(
                            text = (value?.display ?: "").ifEmpty { def.defaultValue },
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color.White.copy(alpha = 0.6f),
                        )
                        Text(
                            text = "›",
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 15.sp,
                            modifier = Modifier.graphicsLayer { rotationZ = if (expanded) 90f else 0f },
                        )
                    }
                }
            }
        }
        // The choice chips appear only for the expanded options row.
        if (expanded && def.editor is ArchiveFieldEditor.Options) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(bottom = 14.dp),
            ) {
                for (opt in def.editor.choices) {
                    // A chip is marked when its text equals the stored value exactly; an empty
                    // value marks none.
                    val selected = opt == text
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(
                                if (selected) Color.Black.copy(alpha = 0.41f)
                                else Color.White.copy(alpha = 0.08f),
                            )
                            .clickable { onOptionSelect(opt) }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        Text(
                            text = opt,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White,
                        )
                    }
                }
                // The weighted spacer pushes the chips to the start of the row.
                Spacer(Modifier.weight(1f))
            }
        }
        // With no stored DurationValue there is nothing to convert, so the number panel stays
        // hidden even when the row is expanded.
        if (expanded && def.editor is ArchiveFieldEditor.Duration && value != null) {
            // The shown number is the stored days divided by the unit's days per unit. With whole
            // numbers, 10 days at 7 per unit shows 1, and the remainder is not shown.
            val valueText = (value.days / value.unit.daysPerUnit).toString()
            // Keyed on the shown text and the days, the field resets to the model's number
            // whenever the stored value changes. Typing "007" stores 7 units, and once those days
            // come back the field shows "7".
            val num = remember(valueText, value.days) { mutableStateOf(valueText) }
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(bottom = 14.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "数值",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White.copy(alpha = 0.6f),
                    )
                    Box(
                        modifier = Modifier
                            .width(100.dp)
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.08f))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        BasicTextField(
                            value = num.value,
                            onValueChange = { txt -> onDurationTextChanged(value, onDurationChange, num, txt) },
                            textStyle = MaterialTheme.typography.titleMedium.copy(color = Color.White),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                    Spacer(Modifier.weight(1f))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip per TimeUnit entry, with the current unit marked.
                    for (unit in TimeUnit.entries) {
                        // Choosing a unit keeps the shown number and recounts the days in the new
                        // unit; see selectTimeUnit.
                        val selected = unit == value.unit
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(
                                    if (selected) Color.Black.copy(alpha = 0.41f)
                                    else Color.White.copy(alpha = 0.08f),
                                )
                                .clickable { selectTimeUnit(onDurationChange, value, unit) }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        ) {
                            Text(
                                text = unit.label,
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color.White,
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

// Text input of a text row: the nickname keeps only what NicknameRule allows, other rows take the
// raw text; the row's local state follows what was passed on.
private fun onFieldTextChanged(
	isNickname: Boolean,
	onTextChange: (String) -> Unit,
	hostText: MutableState<String>,
	raw: String
) {
	// The sanitized text is what both the local state and the callback receive.
	val next = if (isNickname) NicknameRule.sanitize(raw) else raw
	hostText.value = next
	onTextChange(next)
}

// Number input of a duration row: only digits are kept; a parsable number is stored as days in
// the current unit, an empty field changes nothing until a number is typed.
private fun onDurationTextChanged(
	value: DurationValue,
	onDurationChange: (DurationValue) -> Unit,
	num: MutableState<String>,
	txt: String
) {
	// Non-digits are dropped, so "1a2" becomes "12", which stores 12 times the unit's days.
	val digits = txt.filter { it.isDigit() }
	num.value = digits
	// A digit run too long for an Int also parses to null, so nothing is stored for it.
	digits.toIntOrNull()?.let { n -> onDurationChange(DurationValue(n * value.unit.daysPerUnit, value.unit)) }
}

// Unit chip of a duration row: the shown number is kept and counted in the chosen unit.
private fun selectTimeUnit(
	onDurationChange: (DurationValue) -> Unit,
	value: DurationValue,
	unit: TimeUnit
) {
	// The number is recovered in the old unit first, then multiplied by the new unit's days. A
	// unit with 7 days per unit holding 14 days shows 2; switching to a unit with 1 day per unit
	// stores 2 days.
	onDurationChange(DurationValue((value.days / value.unit.daysPerUnit) * unit.daysPerUnit, unit))
}

// Top-level helpers of the archive screen: small state accessors, the exit animation,
// the touch handling for the drag gesture and the drawing of the offset layer.
private fun readOffsetY(state: MutableFloatState): Float = state.floatValue

private fun readDragOffset(state: MutableFloatState): Float = state.floatValue

private fun readStartX(state: MutableFloatState): Float = state.floatValue

private fun readStartY(state: MutableFloatState): Float = state.floatValue

private fun readIsDragging(state: MutableState<Boolean>): Boolean = state.value

private fun setIsDragging(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

private fun readIsDragLocked(state: MutableState<Boolean>): Boolean = state.value

private fun setIsDragLocked(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

private fun readCanStartDrag(state: MutableState<Boolean>): Boolean = state.value

private fun setCanStartDrag(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

private fun readPhase(state: MutableState<String>): String = state.value

private fun setPhase(state: MutableState<String>, value: String) {
	state.value = value
}

private fun setStartX(state: MutableFloatState, value: Float) {
	state.floatValue = value
}

private fun setStartY(state: MutableFloatState, value: Float) {
	state.floatValue = value
}

private fun setDragOffset(state: MutableFloatState, value: Float) {
	state.floatValue = value
}

private fun readDragSmooth(state: State<Float>): Float = state.value

// Snaps the entry animation to the current drag position, then slides the screen out and saves.
private fun startExit(
	model: ArchiveViewModel,
	scope: CoroutineScope,
	phaseState: MutableState<String>,
	animatable: Animatable<Float, AnimationVector1D>,
	smoothState: State<Float>,
	screenHeightPx: Float,
	onBack: () -> Unit
) {
	// Exit is ignored unless the sheet is resting, so a second release or a release during entry
	// does nothing.
	if (readPhase(phaseState) != "resting") return

	// The snap has to finish before the phase changes. Once the phase is "leaving", the sheet
	// offset is read from this Animatable, so without the snap the sheet would jump back to 0, its
	// value after entry. runBlocking waits for the suspend call on the calling thread.
	runBlocking {
		// The same max(0f, ...) clamp as the resting offset keeps a spring overshoot from starting
		// the exit above the top.
		animatable.snapTo(max(0f, readDragSmooth(smoothState)))
	}

	// From here on, onDragTouch and any further startExit call return at once.
	setPhase(phaseState, "leaving")
	// The model is told to close before the animation, not after the save.
	model.onClose()

	// The sheet slides from the drag position to one screen height in 250 ms, and only then does
	// the save run with onBack.
	scope.launch {
		animatable.animateTo(screenHeightPx, animationSpec = tween(250, easing = FastOutSlowInEasing))
		model.save(onBack)
	}
}

/**
 * The scrim's exit path: no animation, no phase change and no onClose call, unlike startExit.
 */
private fun clearFocusAndSave(
	focusManager: FocusManager,
	model: ArchiveViewModel,
	onBack: () -> Unit
) {
	// Focus is cleared before saving, so any focused text field loses focus first.
	focusManager.clearFocus()
	model.save(onBack)
}

/**
 * Drag tracker fed by motionEventSpy. In ArchiveScreen, topLimit is 140 dp, slop is the system
 * touch slop, dragSlop is 24 dp and releaseDistance is 160 dp. All positions are raw screen
 * coordinates.
 */
private fun onDragTouch(
	scrollState: ScrollState,
	topLimit: Float,
	slop: Float,
	dragSlop: Float,
	releaseDistance: Float,
	phaseState: MutableState<String>,
	startXState: MutableFloatState,
	startYState: MutableFloatState,
	draggingState: MutableState<Boolean>,
	lockedState: MutableState<Boolean>,
	canStartState: MutableState<Boolean>,
	offsetState: MutableFloatState,
	model: ArchiveViewModel,
	scope: CoroutineScope,
	animatable: Animatable<Float, AnimationVector1D>,
	smoothState: State<Float>,
	screenHeightPx: Float,
	onBack: () -> Unit,
	event: MotionEvent
) {
	// Events during entry or exit are dropped, so no drag can start while the sheet is animating.
	if (readPhase(phaseState) != "resting") return
	when (event.actionMasked) {
		// Each pointer-down clears the previous gesture's direction state and records where it
		// began.
		MotionEvent.ACTION_DOWN -> {
			setStartX(startXState, event.rawX)
			setStartY(startYState, event.rawY)
			setIsDragging(draggingState, false)
			setIsDragLocked(lockedState, false)
			// A drag may only begin when the content is scrolled to the top or the touch starts above the limit.
			setCanStartDrag(canStartState, !scrollState.canScrollBackward || event.rawY <= topLimit)
		}
		// Distances are taken from the pointer-down point, not from the previous move.
		MotionEvent.ACTION_MOVE -> {
			val dx = event.rawX - readStartX(startXState)
			val dy = event.rawY - readStartY(startYState)
			// The direction is decided once, when the straight-line distance first passes the
			// larger slop. At density 3 with 72 px for dragSlop, a move of dx 10, dy 30 gives
			// about 31.6, which is under 72 and so is not yet decided.
			if (readCanStartDrag(canStartState) && !readIsDragging(draggingState) && !readIsDragLocked(lockedState) &&
				hypot(dx.toDouble(), dy.toDouble()).toFloat() > max(slop, dragSlop)
			) {
				// Mostly vertical means dragging, either way. An upward move also counts, but its
				// offset stays 0.
				setIsDragging(draggingState, abs(dy) > abs(dx))
				// A mostly horizontal gesture is locked out until the pointer is lifted, so it
				// never becomes a drag later.
				setIsDragLocked(lockedState, !readIsDragging(draggingState))
			}
			// The first dragSlop pixels are not counted. With dragSlop 24 and dy 30 the offset
			// is 6, and a finger above its start gives 0.
			if (readIsDragging(draggingState)) setDragOffset(offsetState, (dy - dragSlop).coerceAtLeast(0f))
		}
		// Cancel is handled like up, so a cancelled gesture past the distance also closes the
		// sheet.
		MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
			// The raw offset, not the spring value, is compared. At density 3, a finger 520 px
			// down gives 520 - 72 = 448, which is under 480, so the sheet springs back; a move of
			// more than 552 px closes it.
			if (readIsDragging(draggingState) && readDragOffset(offsetState) > releaseDistance) {
				startExit(model, scope, phaseState, animatable, smoothState, screenHeightPx, onBack)
			} else {
				// Setting the target to 0 lets dragSmooth spring the sheet back up.
				setDragOffset(offsetState, 0f)
			}
			// All three flags are cleared after every gesture; the next pointer-down sets
			// canStartDrag again.
			setIsDragging(draggingState, false)
			setIsDragLocked(lockedState, false)
			setCanStartDrag(canStartState, false)
		}
	}
}

/**
 * Draws the given layer moved up by the box's window y minus baseOffset. With baseOffset 0 and the
 * box at window y 300, the layer is drawn 300 px higher, so its row 300 meets the box's top edge.
 */
private fun drawOffsetLayer(
	baseOffset: Float,
	offsetState: MutableFloatState,
	layer: GraphicsLayer,
	drawScope: ContentDrawScope
) {
	// offsetState is read during drawing, so a new window position causes a redraw.
	val offsetY = -(readOffsetY(offsetState) - baseOffset)
	// The translation applies to the shared draw transform, so it must be undone for anything
	// drawn after.
	drawScope.drawContext.transform.translate(0f, offsetY)
	try {
		drawScope.drawLayer(layer)
	} finally {
		// Undoing it in finally restores the transform even if drawing the layer throws.
		drawScope.drawContext.transform.translate(-0f, -offsetY)
	}
}

/**
 * Draws the phase card and, when expanded, a dropdown listing every ArchivePhase. Sizes scale with
 * screen width so the card keeps its proportions across devices.
 */
@Composable
private fun PhaseCard(
    phase: ArchivePhase,
    expanded: Boolean,
    onClick: () -> Unit,
    onPhaseSelected: (ArchivePhase) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val configuration = LocalConfiguration.current
    // Width relative to 402 dp, kept between 0.82 and 1.18. A 360 dp screen gives about 0.895, 320
    // dp is raised to 0.82 and 480 dp is capped at 1.18.
    val scale = (configuration.screenWidthDp / 402f).coerceIn(0.82f, 1.18f)
    val cardShape = RoundedCornerShape((24f * scale).dp)
    // The high zIndex draws this box, and its zero-height dropdown, above the FieldsCard that
    // follows it in the same column.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = (21f * scale).dp).zIndex(50f)) {
        val interaction = remember { MutableInteractionSource() }
        // The card itself is the tap target that toggles the dropdown.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(cardShape)
                .background(hex(0x7A7A7A), cardShape)
                .drawBehind {
                    val strokeColor = Color.White.copy(alpha = 0.1f)
                    drawRoundRect(
                        color = strokeColor,
                        cornerRadius = CornerRadius((24f * scale).dp.toPx()),
                        style = Stroke(width = 1f)
                    )
                }
                .clickable(
                    interactionSource = interaction,
                    indication = null
                ) {
                    // Focus is dropped first, so an open text field loses focus when the phase
                    // card is tapped.
                    focusManager.clearFocus()
                    onClick()
                }
                .padding(horizontal = (25f * scale).dp, vertical = (16f * scale).dp)
        ) {
            // The label sits on the left, and the current phase with its chevron is pushed to the
            // right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("当前状态", color = Color.White.copy(alpha = 0.9f), fontSize = (16f * scale).sp)
                Spacer(Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy((8f * scale).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The card shows the label of the phase passed in, so it changes only when the
                    // model's phase does.
                    Text(
                        phase.label,
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = (16f * scale).sp
                    )
                    Text(
                        text = "›",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = (15f * scale).sp,
                        modifier = Modifier.graphicsLayer {
                            // The chevron turns 90 degrees while the dropdown is open.
                            rotationZ = if (expanded) 90f else 0f
                        })
                }
            }
        }
        // The dropdown exists only while expanded is true; this composable never changes that flag
        // itself.
        if (expanded) {
            // Dropdown reports zero height so it overlays content below instead of pushing it down
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = (58f * scale).dp)
                    .layout { measurable, constraints ->
                        val p = measurable.measure(constraints)
                        layout(p.width, 0) { p.place(0, 0) }
                    }) {
                // The dropdown uses a lighter fill and a brighter outline than the card to stand
                // apart from it.
                val dropdownShape = RoundedCornerShape((20f * scale).dp)
                Column(
                    modifier = Modifier
                        .clip(dropdownShape)
                        .background(hex(0xA8A8A8), dropdownShape)
                        .drawBehind {
                            drawRoundRect(
                                color = Color.White.copy(alpha = 0.2f),
                                cornerRadius = CornerRadius((20f * scale).dp.toPx()),
                                style = Stroke(width = 1f)
                            )
                        }
                        .padding(
                            start = (21f * scale).dp,
                            top = (17f * scale).dp,
                            end = (20f * scale).dp,
                            bottom = (20f * scale).dp
                        ),
                    verticalArrangement = Arrangement.spacedBy((10f * scale).dp)
                ) {
                    // One item for each ArchivePhase entry; the current phase gets a filled
                    // background.
                    ArchivePhase.entries.forEach { item ->
                        Box(
                            modifier = Modifier
                                .width((84f * scale).dp)
                                .clip(RoundedCornerShape((50f * scale).dp))
                                .background(if (item == phase) hex(0x7C7C7C) else Color.Transparent)
                                .clickable {
                                    // Choosing an item clears focus and reports the phase; whether
                                    // the dropdown then closes is left to the caller's state.
                                    focusManager.clearFocus()
                                    onPhaseSelected(item)
                                }
                                .padding(vertical = (12f * scale).dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // softWrap false and maxLines 1 keep each label on one line inside the
                            // fixed 84 dp item width.
                            Text(
                                item.label,
                                color = Color.White,
                                fontSize = (14.4f * scale).sp,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}
