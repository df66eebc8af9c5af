/*
 * Renders the card that asks the user to allow the overlay window, sized to the available width.
 * Both text actions close the dialog state and minimize the call through the controller. Only the
 * confirming action then opens the system screen for this app's overlay permission.
 */
package com.torsabex.emonote.feature.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex

@Composable
internal fun BoxWithConstraintsScope.PermissionOverlayContent(
	controller: CallController,
	context: Context,
	showOverlayPermissionDialog: MutableState<Boolean>,
) {
	// Scale relative to a 342dp design width, clamped to 0.82–1. At 300dp wide it is about 0.877,
	// so the 30dp padding becomes about 26dp. At 400dp it stays 1.
	val cardScale = (maxWidth / 342.dp).coerceIn(0.82f, 1f)

	// Every size below multiplies a base dp or sp value by cardScale, so the whole card shrinks
	// evenly on narrow screens.
	Column(
		modifier =
			Modifier
				.fillMaxWidth()
				.heightIn(min = (196f * cardScale).dp)
				.padding(horizontal = (30f * cardScale).dp, vertical = (20f * cardScale).dp),
		verticalArrangement = Arrangement.spacedBy((30f * cardScale).dp),
		horizontalAlignment = Alignment.CenterHorizontally,
	) {
		// With maxLines = 1, a title that is too wide is cut off rather than wrapped.
		Text(
			text = "\u5141\u8bb8\u901a\u77e5\u60ac\u6d6e\u7a97",
			modifier = Modifier.fillMaxWidth(),
			color = Color.Black,
			fontSize = (20f * cardScale).sp,
			fontWeight = FontWeight.Bold,
			textAlign = TextAlign.Center,
			maxLines = 1,
		)
		Text(
			text = "\u5f00\u542f\u540e\uff0c\u8fd4\u56de\u684c\u9762\u6216\u4f7f\u7528\u5176\u4ed6\u5e94\u7528\u65f6\u4ecd\u53ef\u67e5\u770b\u901a\u8bdd\u72b6\u6001\uff0c\u5e76\u53ef\u70b9\u51fb\u60ac\u6d6e\u7403\u5feb\u901f\u56de\u5230\u901a\u8bdd\u3002",
			modifier = Modifier.fillMaxWidth(),
			color = Color.Black,
			fontSize = (14f * cardScale).sp,
			textAlign = TextAlign.Center,
			lineHeight = (20f * cardScale).sp,
		)
		Row(
			horizontalArrangement = Arrangement.spacedBy((50f * cardScale).dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			Text(
				text = "\u6682\u4e0d\u5f00\u542f",
				modifier =
					Modifier.clickable {
						// Declining hides the dialog and minimizes the call without requesting the
						// permission.
						showOverlayPermissionDialog.value = false
						controller.minimize()
					},
				color = 0x6B6B6BL.hex(),
				fontSize = (16f * cardScale).sp,
				fontWeight = FontWeight.Bold,
				maxLines = 1,
			)
			Text(
				text = "\u540c\u610f\u5e76\u524d\u5f80\u8bbe\u7f6e",
				modifier =
					Modifier.clickable {
						showOverlayPermissionDialog.value = false
						controller.minimize()
						// runCatching swallows any failure to start the settings activity, such as
						// no activity handling the intent, so the click cannot crash. By then the
						// dialog is already closed and the call minimized.
						runCatching {
							// FLAG_ACTIVITY_NEW_TASK allows starting from a Context that may not
							// be an Activity. The package URI points the settings screen at this
							// app.
							context.startActivity(
								Intent(
									Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
									Uri.parse("package:" + context.packageName),
								).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
							)
						}
					},
				color = 0x5695F8L.hex(),
				fontSize = (16f * cardScale).sp,
				fontWeight = FontWeight.Bold,
				maxLines = 1,
			)
		}
	}
}
