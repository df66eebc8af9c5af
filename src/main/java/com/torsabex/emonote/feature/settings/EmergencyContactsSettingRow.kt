/*
 * Builds the emergency-contact part of the settings list from the minor-protection view model's UI
 * state. It shows one row per contact, then an add row that hands the tap back to the caller.
 */
package com.torsabex.emonote.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 紧急联系人列表（脱敏姓名、手机号与关系）及「添加联系人」一行。
 */
@Composable
internal fun EmergencyContactsSettingRow(
    onAddContact: () -> Unit,
    minorSettingsVm: MinorProtectionSettingsViewModel,
) {
    // Collecting the view model's state recomposes the list whenever a new contact list is
    // published. An empty list leaves only the add row.
    val ui by minorSettingsVm.ui.collectAsState()
    Column {
        ui.contacts.forEach { contact ->
            Row(
                Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 17.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(contact.nameMasked, color = Color.White.copy(alpha = 0.9f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                Text(contact.relationLabel, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
                // The weighted spacer takes all leftover width, so the masked phone sits at the
                // right edge while the name and relation stay left.
                Spacer(Modifier.weight(1f))
                Text(contact.phoneMasked, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
            }
            // A divider follows every contact, the last one included, so the add row is always set
            // apart from the list.
            SettingsDivider()
        }
        SettingRow("添加联系人", action = onAddContact)
    }
}
