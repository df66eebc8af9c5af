package com.torsabex.emonote.feature.archive

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.common.NicknameRule
import com.torsabex.emonote.feature.profile.data.ArchiveFieldDef
import com.torsabex.emonote.feature.profile.data.DurationValue

/**
 * Card listing archive fields with hairline dividers between rows; every callback is re-keyed with
 * the field's key, so rows never need to know their own key.
 */
@Composable
private fun FieldsCard(
    fields: List<ArchiveFieldDef>,
    texts: Map<String, String>,
    durations: Map<String, DurationValue>,
    selectedKey: String,
    onSelect: (String) -> Unit,
    onTextChange: (String, String) -> Unit,
    onNoteChange: (String, String) -> Unit,
    onDurationChange: (String, DurationValue) -> Unit,
) {
    // One shape shared by clip and background keeps their corners matching.
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 21.dp)
            .clip(shape)
            .background(hex(0x7A7A7A), shape)
            .then(Modifier.drawBehind {
                // A 1px white outline at 10% alpha drawn behind the content, with the same 24dp
                // radius as the clip so the stroke follows the rounded edge.
                drawRoundRect(Color.White.copy(alpha = 0.10f), cornerRadius = CornerRadius(24.dp.toPx()), style = Stroke(1f))
            })
            .padding(horizontal = 25.dp),
    ) {
        // No divider above the first row, so an empty or single-field list draws none.
        fields.forEachIndexed { idx, field ->
            if (idx > 0) Divider(thickness = 0.5.dp, color = Color.White.copy(alpha = 0.10f))
            // A field with no entry in texts shows as empty text rather than being skipped.
            val raw = texts[field.key] ?: ""
            // The nickname field is shown in its sanitized form.
            val cleaned = if (field.key == "当前称呼") NicknameRule.sanitize(raw) else raw
            FieldRow(
                field = field,
                text = cleaned,
                duration = durations[field.key],
                selected = selectedKey == field.key,
                onSelect = { onSelect(field.key) },
                onTextChange = { onTextChange(field.key, it) },
                onNoteChange = { onNoteChange(field.key, it) },
                onDurationChange = { onDurationChange(field.key, it) },
            )
        }
    }
}
