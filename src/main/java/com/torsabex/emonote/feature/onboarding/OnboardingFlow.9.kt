package com.torsabex.emonote.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.feature.common.swipeDownDismissesKeyboard

// Onboarding step layout: a column with a progress bar, a title, a content slot
// and a bottom row with back and next buttons.
@Composable
internal fun Scaffold(
    step: Int,
    title: String,
    showBack: Boolean = false,
    nextLabel: String = "下一步",
    nextEnabled: Boolean = true,
    busy: Boolean = true,
    onBack: (() -> Unit)? = null,
    onNext: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Status and navigation bar padding come before the horizontal padding, so the progress bar
    // starts below the system bar insets.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColor.loginBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 29.5.dp)
            .swipeDownDismissesKeyboard(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Progress bar: filled to step / 4 of the track width
        Box(
            Modifier
                .padding(top = 15.dp)
                .fillMaxWidth()
                .height(5.dp)
                .clip(RoundedCornerShape(2.5.dp))
                .background(Color(0xFF383838))
        ) {
            // fillMaxWidth expects a fraction in 0..1, so step runs from 0 to 4. For example, step
            // 2 fills 0.5 of the track. The float divisor keeps integer division from truncating
            // every step below 4 to zero.
            Box(
                Modifier
                    .fillMaxWidth(step / 4f)
                    .height(5.dp)
                    .clip(RoundedCornerShape(2.5.dp))
                    .background(AppColor.textOnDark)
            )
        }
        Text(title, modifier = Modifier.padding(top = 24.dp), color = Color.White, fontSize = 32.sp, lineHeight = 44.sp, fontWeight = FontWeight.Black)
        // The weight takes all height left over after the bar, title and button row, so the button
        // row stays pinned to the bottom however short the content is.
        Box(Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp)) { content() }
        Row(Modifier.fillMaxWidth().padding(bottom = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            // When showBack is true but onBack is null, tapping the label does nothing instead of
            // throwing.
            if (showBack) Text("上一步", color = AppColor.termsBase, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { onBack?.invoke() })
            // This spacer pushes the next button to the right edge whether or not the back label
            // is shown.
            Spacer(Modifier.weight(1f))
            // The step's own check (nextEnabled) decides whether Next is white and clickable.
            PrimaryButton(nextLabel, showArrow = nextEnabled, selected = nextEnabled, onClick = onNext)
        }
    }
}
