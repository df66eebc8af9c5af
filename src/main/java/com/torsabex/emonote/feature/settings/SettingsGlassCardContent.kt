/*
 * Lays out the settings card rows inside the caller's Column. Clicks only write into caller-owned
 * MutableState holders: they request the add-contact flow, choose a legal document, or flip the
 * about flag.
 */
package com.torsabex.emonote.feature.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.torsabex.emonote.BuildConfig
import com.torsabex.emonote.feature.common.LegalDocument

@Composable
internal fun ColumnScope.SettingsGlassCardContent(
    minorSettingsVm: MinorProtectionSettingsViewModel,
    showAddContact: MutableState<Boolean>,
    legalDoc: MutableState<LegalDocument?>,
    expandedAbout: MutableState<Boolean>,
) {
    // This is a build-time flag. When it is off, the contacts row and its divider are left out, so
    // the card opens with the infringement row.
    if (BuildConfig.ENABLE_IDENTITY_VERIFICATION) {
        // ── 紧急联系人 ──
        EmergencyContactsSettingRow(
            onAddContact = { showAddContact.value = true },
            minorSettingsVm = minorSettingsVm,
        )
        SettingsDivider()
    }

    // ── 侵权投诉 ──
    SettingRow("侵权投诉指引", { legalDoc.value = LegalDocument.INFRINGEMENT_GUIDE })
    SettingsDivider()

    // ── 关于 EmoNote ──
    SettingRow("关于EmoNote", { expandedAbout.value = !expandedAbout.value }, expandedAbout.value)
    // Reads the same flag that the about row toggles, so the about content expands or shrinks
    // vertically on each tap.
    AnimatedVisibility(visible = expandedAbout.value, enter = expandVertically(), exit = shrinkVertically()) {
        SettingsAboutContent()
    }
}
