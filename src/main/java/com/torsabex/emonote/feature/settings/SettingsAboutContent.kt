/*
 * Shows the app name and the installed version for the expanded About entry. The version is read
 * once from the package manager.
 */
package com.torsabex.emonote.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 「关于EmoNote」展开内容：名称与版本号。 */
@Composable
internal fun SettingsAboutContent() {
    val context = LocalContext.current
    // Remembered per context, so the lookup runs once. A failed lookup or a missing versionName
    // both end up as an empty string.
    val version = remember(context) {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
    }
    Column(
        Modifier.fillMaxWidth().padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("EmoNote 真相笔记", color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
        // With an empty version the version line is left out and only the name shows.
        if (version.isNotEmpty()) Text("版本 $version", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}
