/*
 * Shows a consent sheet over a dimmed screen that must be answered before going on. It has a
 * title, a scrollable outline with two tappable document links, a hint line, an agree button and a
 * disagree link. Two remembered values hold all of its state: confirmDisagree opens a confirmation
 * dialog, and document opens a full-screen reader for one legal text. Agreeing calls onAgreed at
 * once, while disagreeing first goes through the dialog. The gate never hides itself, so the
 * caller decides what happens after either callback.
 */
package com.torsabex.emonote.feature.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex

/**
 * Full-screen consent gate shown as a bottom sheet over a dimmed scrim. Taps on the scrim are
 * swallowed; only the buttons and the document links act.
 */
@Composable
fun PrivacyConsentGate(
    onAgreed: () -> Unit,
    onStillDisagree: () -> Unit,
) {
    // Becomes true only when the disagree link is tapped, and goes back to false when the dialog
    // is dismissed or its back button is used.
    var confirmDisagree by remember { mutableStateOf(false) }
    // The legal document currently overlaid for reading, or null.
    var document by remember { mutableStateOf<LegalDocument?>(null) }
    // One grey used for the outline body, the hint line and the disagree link.
    val linkColor = hex(0x6B6B6B)

    // Built only once, with no keys, so the onClick handler below looks up annotations on the same
    // instance that is on screen.
    val outline = remember {
        buildAnnotatedString {
            append("欢迎使用 真相笔记 !\n请您在开始使用 真相笔记 应用前，充分阅读:")
            // Each link is wrapped in a "legal" annotation whose value is "terms" or "privacy".
            // Each push must be paired with a pop, or the annotation would run over the following
            // text and make it tappable as well.
            pushStringAnnotation(tag = "legal", annotation = "terms")
            withStyle(SpanStyle(color = Color.Black, fontWeight = FontWeight.Bold)) { append("《用户协议》") }
            pop()
            append("和")
            pushStringAnnotation(tag = "legal", annotation = "privacy")
            withStyle(SpanStyle(color = Color.Black, fontWeight = FontWeight.Bold)) { append("《隐私政策》") }
            pop()
            append("，了解我们对您信息的处理规则以及申请权限的目的。\n")
            append("由于我们使用了AI技术，在此我们摘取了协议中有关AI数据安全隐私的部分，希望你能在使用之前知晓。以下是摘取部分:\n")
            append("· 本平台承诺将对收集到的用户数据进行加密存储，采取严格的数据安全防护措施，防止数据泄露、篡改或丢失。未经用户明确同意，不会将用户的个人数据提供给任何第三方用于其他商业目的。\n")
            append("· 平台对收集的用户数据进行去标识化处理，确保无法通过数据识别特定自然人。未经用户单独同意，平台不会将去标识化数据与其他可识别身份的信息结合使用。\n")
            append("· 平台仅在用户授权范围内收集、使用AI服务过程中产生的数据，并严格遵守《中华人民共和国个人信息保护法》相关规定，但将依法提供数据支持以配合监管调查(如涉及)。")
        }
    }

    // Swallows taps on the dimmed scrim so nothing behind it reacts.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.20f))
            .clickable { },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The height cap of 720dp, together with the outline's weight below, keeps the title and
        // buttons on screen when the text is long.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 720.dp)
                .clip(RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                .background(Color.White)
                .padding(horizontal = 30.dp)
                .padding(top = 16.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {

            Text(
                text = "个人信息保护指引",
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )

            // weight(1f, fill = false) lets the outline take only the height it needs, then shrink
            // and scroll once the sheet reaches its cap.
            ClickableText(
                text = outline,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                style = TextStyle(color = linkColor, fontSize = 12.sp, lineHeight = 18.sp),
                onClick = { offset ->
                    outline.getStringAnnotations("legal", offset, offset).firstOrNull()
                        ?.let {
                            // The lookup uses offset as both start and end, so it finds only an
                            // annotation covering the tapped character. A tap on plain text, such
                            // as the 和 between the two links, finds none and does nothing. Any
                            // value other than "terms" opens the privacy policy.
                            document = if (it.item == "terms") LegalDocument.SERVICE_AGREEMENT
                            else LegalDocument.PRIVACY_POLICY
                        }
                },
            )

            Text(
                text = "点击“同意并继续”即表示您已阅读并同意全部条款",
                color = linkColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )

            Column(
                Modifier,
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The whole 50dp pill is the target for agreeing, and it calls onAgreed with no
                // confirmation step.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .clip(RoundedCornerShape(25.dp))
                        .background(Color.Black)
                        .clickable(onClick = onAgreed),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("同意并继续", color = Color.White, fontSize = 14.sp)
                }
                // Its own interaction source with a null indication makes the link show no ripple.
                // A tap only opens the dialog and calls no callback.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(21.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { confirmDisagree = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("不同意", color = linkColor, fontSize = 14.sp)
                }
            }
        }
    }

    // Only the confirm button calls onStillDisagree, and it does not reset the flag. Dismissing
    // the dialog or pressing its back button returns to the sheet unchanged.
    if (confirmDisagree) {
        AlertDialog(
            onDismissRequest = { confirmDisagree = false },
            confirmButton = { TextButton(onClick = onStillDisagree) { Text(LegalAnnouncement.CTA_STILL_DISAGREE) } },
            dismissButton = { TextButton(onClick = { confirmDisagree = false }) { Text(LegalAnnouncement.CTA_BACK_TO_AGREE) } },
            title = { Text(LegalAnnouncement.CTA_QUIT_TITLE) },
            text = { Text(LegalAnnouncement.CTA_QUIT_BODY) },
        )
    }

    // Full-document overlay, opened from the links in the outline.
    document?.let { doc ->
        Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
            // Closing clears only document and leaves confirmDisagree as it is, so the sheet below
            // is shown again.
            LegalDocumentScreen(doc, onClose = { document = null })
        }
    }
}
