/*
 * Dialog for adding an emergency contact. Name, phone, relation index and an error message live in
 * remembered local state. The add tap validates them, then passes the trimmed name, the digit-only
 * phone and the relation's submitted code to onSubmit. ContactField draws each input over its
 * placeholder. ContactRelationWheel is a three-row scrolling picker over CONTACT_RELATIONS, whose
 * list order defines the indexes, with index 0 as the default. The wheel hands changes in its
 * scrolling state to ContactRelationWheelSnapCollector, together with a snapping flag and the
 * derived centre index, which the accessor functions at the end read and write.
 */
package com.torsabex.emonote.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.torsabex.emonote.designsystem.hex
import kotlin.math.roundToInt

/** 紧急联系人关系：提交值 to 显示文字。 */
private val CONTACT_RELATIONS = listOf(
    "parent" to "父母",
    "spouse" to "配偶",
    "sibling" to "兄弟姐妹",
    "friend" to "朋友",
    "other" to "其他",
)

/**
 * 添加紧急联系人浮层：姓名、手机号与关系滚轮。姓名或手机号为空时不提交，在浮层内提示。
 */
@Composable
fun AddContactOverlay(
    busy: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (name: String, phone: String, relation: String) -> Unit,
) {
    // This state is remembered in the overlay's own composition, so an overlay that leaves
    // composition and returns starts with empty fields and the first relation.
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var relationIndex by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(hex(0x1A1A1A))
                .padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("添加紧急联系人", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
            ContactField(name, { name = it; error = null }, "联系人姓名", KeyboardType.Text)
            // Non-digits are dropped as they are typed, so "12-34 5" becomes "12345". Any edit to
            // either field also clears the error.
            ContactField(phone, { phone = it.filter(Char::isDigit); error = null }, "联系人手机号", KeyboardType.Phone)
            ContactRelationWheel(relationIndex) { relationIndex = it }
            error?.let { Text(it, color = hex(0xE5484D), fontSize = 13.sp) }
            Box(
                Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(20.dp))
                    .background(if (busy) hex(0x6B6B6B) else hex(0x5695F8))
                    .clickable(enabled = !busy) {
                        // The name is checked first, so with both fields empty only the name error
                        // shows. The phone needs only an emptiness check because it holds nothing
                        // but digits. While busy this tap is disabled.
                        when {
                            name.isBlank() -> error = "请输入联系人姓名"
                            phone.isEmpty() -> error = "请输入联系人手机号"
                            else -> onSubmit(name.trim(), phone, CONTACT_RELATIONS[relationIndex].first)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // While busy a spinner replaces the label, but the dialog can still be dismissed
                // with the cancel text or an outside tap.
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                else Text("添加", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                "取消",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 15.sp,
                modifier = Modifier.clickable { onDismiss() }
            )
        }
    }
}

@Composable
private fun ContactField(value: String, onValueChange: (String) -> Unit, placeholder: String, keyboardType: KeyboardType) {
    Box(
        Modifier.fillMaxWidth().height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        // The placeholder sits under the field in the same centred Box and disappears once the
        // field holds any text.
        if (value.isEmpty()) Text(placeholder, color = hex(0x7B7B7B), fontSize = 16.sp)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(Color.White)
        )
    }
}

/** 关系滚轮：三行可见，停止滚动后吸附到居中的一项并回报其下标。 */
@Composable
private fun ContactRelationWheel(selectedIndex: Int, onSelect: (Int) -> Unit) {
    val itemHeight = 40.dp
    val itemHeightPx = with(LocalDensity.current) { itemHeight.toPx() }
    // The starting scroll puts the selected row in the centre. For example, index 2 with 120 px
    // rows (density 3) starts at 240 px. Later changes to selectedIndex do not move the wheel,
    // because the initial value is used only once.
    val scrollState = rememberScrollState((selectedIndex * itemHeightPx).roundToInt())
    val scope = rememberCoroutineScope()
    val snapping = remember { mutableStateOf(false) }
    // Keyed on the row height, so a density change rebuilds the derivation with the new divisor.
    val centerIndex = remember(itemHeightPx) {
        // Rounds to the nearest row and clamps the result to the list. For example, 170 px with
        // 120 px rows gives 1.42, which rounds to row 1; any scroll value maps into 0..4.
        derivedStateOf { (scrollState.value / itemHeightPx).roundToInt().coerceIn(0, CONTACT_RELATIONS.lastIndex) }
    }
    LaunchedEffect(scrollState, itemHeightPx) {
        // Emits each time a scroll gesture or animation starts or stops. The effect restarts if
        // the scroll state or the row height changes.
        snapshotFlow { scrollState.isScrollInProgress }
            .collect(ContactRelationWheelSnapCollector(itemHeightPx, scrollState, scope, onSelect, snapping, centerIndex))
    }
    Box(Modifier.fillMaxWidth().height(itemHeight * 3), contentAlignment = Alignment.Center) {
        // Band marking the centred (selected) row.
        Box(
            Modifier.fillMaxWidth().height(itemHeight)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.08f))
        )
        Column(Modifier.fillMaxWidth().verticalScroll(scrollState)) {
            // One blank row above and one below let the first and last relations reach the centre
            // band. The content is 7 rows high in a 3-row viewport, so the maximum scroll is 4
            // rows, exactly lastIndex rows: 480 px at 120 px per row.
            Spacer(Modifier.height(itemHeight))
            CONTACT_RELATIONS.forEachIndexed { index, (_, label) ->
                Box(Modifier.fillMaxWidth().height(itemHeight), contentAlignment = Alignment.Center) {
                    Text(
                        label,
                        color = if (index == centerIndex.value) Color.White else Color.White.copy(alpha = 0.4f),
                        fontSize = 16.sp,
                        fontWeight = if (index == centerIndex.value) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
            Spacer(Modifier.height(itemHeight))
        }
    }
}

/**
 * Reads the snapping flag; like any State read, it registers a dependency when called inside
 * composition or a snapshot observer.
 */
internal fun isContactRelationWheelSnapping(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the snapping flag, which recomposes anything that read it.
 */
internal fun setContactRelationWheelSnapping(state: MutableState<Boolean>, snapping: Boolean) {
    state.value = snapping
}

/**
 * Returns the derived centre index; the derivation recomputes only if the scroll position has
 * changed since the last read.
 */
internal fun contactRelationWheelCenterIndex(state: State<Int>): Int = state.value
