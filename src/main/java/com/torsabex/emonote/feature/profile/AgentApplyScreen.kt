/*
 * Renders a three-step application flow in which the model's step flow picks the page: an intro
 * pitch, a form, and a confirmation page. The screen collects the model's state flows and asks the
 * model to load once on entry. Back presses either leave the screen or go to the model, depending
 * on the step. FormPage keeps the field text in its own remembered state and hands it to
 * model.submit, while the model owns sending, countdown, submitting and the bound phone. Pages
 * change only when the model changes step, and FieldGroup and InputBox give every form field a
 * shared label and box style.
 */
package com.torsabex.emonote.feature.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.torsabex.emonote.R
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.common.swipeDownDismissesKeyboard

/**
 * Hosts the whole flow. The caller's onBack is used by the intro back arrow and by the done page's
 * button, while the form's back arrow stays inside the model.
 */
@Composable
fun AgentApplyScreen(
    onBack: () -> Unit,
    model: AgentApplyViewModel = hiltViewModel(),
) {
    // Each collectAsState recomposes the screen when the model emits, so a step change swaps the
    // page below. The LaunchedEffect keyed on Unit calls load() once when this composable enters
    // composition, not on every recomposition.
    val step by model.step.collectAsState()
    val existing by model.existing.collectAsState()
    val submitting by model.submitting.collectAsState()
    // swipeDownDismissesKeyboard：向下滑屏幕即可收起键盘。
    LaunchedEffect(Unit) { model.load() }
    Box(
        Modifier
            .fillMaxSize()
            .swipeDownDismissesKeyboard()
            .background(AppColor.loginBackground)
            // 底部避开系统导航栏，顶部由 statusBarsPadding 留白。
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The background sits on the outer Box and statusBarsPadding sits here, so the colour is
        // drawn under the status bar while the content starts below it.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 顶部返回按钮（完成页不显示）。
            if (step != AgentStep.DONE) {
                // The arrow and the optional title share this Box, so the title is centred across
                // the full row width rather than in the space to the right of the arrow.
                Box(Modifier.fillMaxWidth().padding(horizontal = 30.dp).padding(top = 8.dp)) {
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(hex(0xDBDBDB).copy(alpha = 0.20f))
                            .border(0.2.dp, hex(0x6B6B6B), CircleShape)
                            .clickable {
                                // The step is read at click time from the delegated state. On
                                // INTRO the tap leaves the screen through onBack, and on FORM it
                                // asks the model to step back instead of leaving.
                                when (step) {
                                    AgentStep.INTRO -> onBack()
                                    AgentStep.FORM -> model.goBack()
                                    AgentStep.DONE -> onBack()
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 15dp icon sits inside a 36dp circle, and the whole circle is the
                        // touch target.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回", modifier = Modifier.size(15.dp), tint = Color.White)
                    }
                    if (step == AgentStep.FORM) {
                        Text(
                            "填写申请信息",
                            modifier = Modifier.align(Alignment.Center),
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                }
            }

            // Only one page is composed per step. Leaving FORM removes FormPage from composition,
            // and with it every remembered field value.
            when (step) {
                AgentStep.INTRO -> IntroPage(onApply = { model.goToForm() })
                AgentStep.FORM -> FormPage(model)
                AgentStep.DONE -> DonePage(onBack)
            }
        }
    }
}

// ---- 引导页 ----------------------------------------------------------------

@Composable
private fun IntroPage(onApply: () -> Unit) {
    // This Column does not scroll and fills the screen, which lets the weighted Spacer below push
    // the apply button to the bottom.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 30.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "加入EmoNote\n共拓真相笔记新蓝海",
            modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
            color = Color.White, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
        // 标题与卡片间距 110dp
        Spacer(Modifier.height(110.dp))
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(30.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each card is fixed content: a drawable icon, a title, then a wrapping description.
            AgentCard(
                R.drawable.ic_agent_team,
                "高频刚需，蓝海可期",
                "情绪困惑与关系问题已成为年轻用户高频刚需，市场需求明确、增长空间广阔",
            )
            AgentCard(
                R.drawable.ic_agent_note,
                "品类创新，差异突围",
                "EmoNote 以\"真相笔记\"切入情绪记录与自我照见场景，具备清晰品类差异和持续复购潜力",
            )
            AgentCard(
                R.drawable.ic_agent_handshake,
                "携手并进，红利共享",
                "加入云帆，共享新品类成长红利，携手开拓情绪疗愈与AI笔记市场",
            )
        }
        // Takes all the height left after the title, the 110dp gap and the cards, which pins the
        // button near the bottom edge.
        Spacer(Modifier.weight(1f))
        // 底部："立即申请"白色居中大按钮，距底 34dp。
        Box(Modifier.fillMaxWidth().padding(bottom = 34.dp), contentAlignment = Alignment.Center) {
            // 50dp 高胶囊按钮。
            Box(
                Modifier.fillMaxWidth().height(50.dp).clip(CircleShape).background(Color.White).clickable { onApply() },
                contentAlignment = Alignment.Center,
            ) {
                Text("立即申请", color = hex(0x1A1A1A), style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/** 卡片（border 0.2 #6B6B6B，padding 10/20，gap 20，图标 30×30）。 */
@Composable
private fun AgentCard(iconRes: Int, title: String, description: String) {
    // The Row is clipped before the background, so the fill follows the 10dp corners, and the
    // border uses the same shape so the outline matches.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(hex(0xDBDBDB).copy(alpha = 0.20f))
            .border(0.2.dp, hex(0x6B6B6B), RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // tint=Unspecified 保留图标原色。
        Icon(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(30.dp), tint = Color.Unspecified)
        // 标题 + 描述（gap 5）。
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
            // Long descriptions wrap inside the weighted column. Its width is the card width minus
            // 40dp of padding, the 30dp icon and the 20dp gap.
            Text(description, color = hex(0xD9D9D9), style = MaterialTheme.typography.bodySmall)
        }
    }
}

// ---- 填写申请 --------------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FormPage(model: AgentApplyViewModel) {
    // Sending, countdown, submitting and the bound phone come from the model. FormPage only reads
    // them and reacts through sendCode and submit.
    val submitting by model.submitting.collectAsState()
    val boundPhone by model.boundPhone.collectAsState()
    val sending by model.sending.collectAsState()
    val countdown by model.countdown.collectAsState()
    // Field values live in remember, not in the model. They last across recompositions but reset
    // to empty whenever FormPage leaves composition, for example after going back to the intro and
    // returning.
    val name = remember { mutableStateOf("") }
    val region = remember { mutableStateOf("") }
    val wechat = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Null means no message is shown. It is set only from submit's onError and cleared before each
    // new submit.
    val error = remember { mutableStateOf<String?>(null) }
    // 是否显示省市区选择浮层。
    val showRegionPicker = remember { mutableStateOf(false) }
    // 手机号去空格后须为 11 位，否则发送验证码不可点。
    val isPhoneValid = phone.value.trim().length == 11
    // 软键盘弹出时隐藏底部提交区域。
    val imeVisible = WindowInsets.isImeVisible

    // The Box stacks the form Column and the region sheet, and because the sheet is declared
    // second it draws over the form.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Splits the height between the weighted scrolling form and the bottom submit area. While
        // the keyboard is up the bottom area is dropped, so the form gets the whole height.
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // 可滚动表单区（顶距 20，左右边距 30，字段间距 30）。
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 20.dp)
                    .padding(horizontal = 30.dp),
                verticalArrangement = Arrangement.spacedBy(30.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // 所在地区（必填）：点击弹出省市区选择浮层。
                FieldGroup("所在地区", required = true) {
                    // Order matters here. clickable comes before padding so the whole 50dp box,
                    // padding included, opens the picker, and clip comes before clickable so the
                    // ripple stays inside the rounded corners.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .background(hex(0xDBDBDB).copy(alpha = 0.20f), RoundedCornerShape(10.dp))
                            .border(0.2.dp, hex(0x6B6B6B), RoundedCornerShape(10.dp))
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { showRegionPicker.value = true }
                            .padding(horizontal = 20.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Shows a grey placeholder until a region is picked, then the picked
                            // value in white.
                            Text(
                                region.value.ifEmpty { "选择省/市/区" },
                                color = if (region.value.isEmpty()) hex(0x7B7B7B) else Color.White,
                                fontSize = 14.sp,
                            )
                            // 下拉指示符。
                            Text("▼", color = hex(0x7B7B7B), fontSize = 10.sp)
                        }
                    }
                }
                FieldGroup("真实姓名", required = true) {
                    InputBox {
                        BasicTextField(
                            value = name.value,
                            onValueChange = { name.value = it },
                            singleLine = true,
                            textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                            cursorBrush = SolidColor(Color.White),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // The branch depends only on boundPhone. While a bound number is shown, the phone
                // and code fields are not composed, so submit receives whatever they last held,
                // empty at first.
                FieldGroup("手机号码", required = true) {
                    // 已绑定手机则只读展示；否则输入手机号并发送验证码。
                    if (!boundPhone.isNullOrEmpty()) {
                        InputBox { Text(boundPhone.orEmpty(), color = Color.White, fontSize = 14.sp) }
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            InputBox {
                                BasicTextField(
                                    value = phone.value,
                                    onValueChange = { phone.value = it },
                                    singleLine = true,
                                    textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                                    cursorBrush = SolidColor(Color.White),
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            InputBox {
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    BasicTextField(
                                        value = code.value,
                                        onValueChange = { code.value = it },
                                        singleLine = true,
                                        textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                                        cursorBrush = SolidColor(Color.White),
                                        modifier = Modifier.weight(1f),
                                    )
                                    // All three conditions must hold. For example, trimmed
                                    // "13800138000" has 11 characters and passes, but "138 0013
                                    // 8000" has 13 and fails because trim removes only outer
                                    // spaces. A running countdown or an in-flight send also
                                    // disables the button.
                                    val canSend = isPhoneValid && !sending && countdown == 0
                                    // While countdown is above zero the label shows the seconds
                                    // left, so 42 shows "42s", and the label turns grey with
                                    // clicking disabled.
                                    Text(
                                        if (countdown > 0) "${countdown}s" else "发送验证码",
                                        color = if (canSend) Color.White else hex(0x7B7B7B),
                                        fontSize = 14.sp,
                                        modifier = Modifier.clickable(enabled = canSend) {
                                            // The trimmed number goes to sendCode, matching the
                                            // 11-character check above.
                                            model.sendCode(phone.value.trim())
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
                // This field is optional, and a blank value does not affect canSubmit.
                FieldGroup("微信号", required = false) {
                    InputBox {
                        BasicTextField(
                            value = wechat.value,
                            onValueChange = { wechat.value = it },
                            singleLine = true,
                            textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                            cursorBrush = SolidColor(Color.White),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // 错误提示。
                error.value?.let { Text(it, color = hex(0xE5484D), fontSize = 12.sp) }
            }

            // 说明文 + 提交申请按钮，仅当软键盘隐藏时显示。
            if (!imeVisible) {
                // Only region, name and the in-flight flag decide whether the button is enabled.
                // Phone, code and wechat are passed through unchecked, and any rejection comes
                // back through onError.
                val canSubmit = region.value.isNotBlank() && name.value.isNotBlank() && !submitting
                // When submitting is disabled, then() receives an empty Modifier, so no click
                // handler is attached and taps are ignored without any message.
                val ctaClick = Modifier.then(
                    if (canSubmit) Modifier.clickable {
                        // Clearing first hides the previous failure while this attempt runs, and
                        // onError puts a new message back.
                        error.value = null
                        // onDone does nothing here. Moving off the form relies on model.step
                        // changing, which the parent observes.
                        model.submit(
                            name = name.value, region = region.value, wechat = wechat.value,
                            phone = phone.value, code = code.value,
                            onDone = {}, onError = { error.value = it })
                    } else Modifier
                )
                // This Column sits outside the weighted scroll area, so it stays at the bottom and
                // the form scrolls above it.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 30.dp)
                        .padding(top = 12.dp, bottom = 34.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "请填写真实有效的信息\n我们的工作人员审核后将主动与您联系",
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White,
                        fontSize = 12.sp, textAlign = TextAlign.Center
                    )
                    // The background drops to half-opacity white while canSubmit is false, and the
                    // label switches to the submitting text while a request is in flight.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .clip(RoundedCornerShape(100.dp))
                            .background(if (canSubmit) Color.White else Color.White.copy(alpha = 0.5f))
                            .then(ctaClick),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (submitting) "提交中…" else "提交申请",
                            color = hex(0x1A1A1A), fontSize = 16.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
        // 省市区选择浮层（自底部滑入/滑出）。
        AnimatedVisibility(
            visible = showRegionPicker.value,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it }),
        ) {
            // onPick only stores the chosen region. Hiding the sheet depends entirely on
            // onClose setting the flag back to false.
            RegionPickerSheet(
                onClose = { showRegionPicker.value = false },
                onPick = { region.value = it },
            )
        }
    }
}

// ---- 提交后 ----------------------------------------------------------------

@Composable
private fun DonePage(onBack: () -> Unit) {
    // Two equal weighted spacers split the free height, which places the check block midway
    // between the top and the bottom text-and-button group.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 30.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // 绿色大 ✓ 圆。
            Box(
                Modifier
                    .size(130.dp)
                    .clip(CircleShape)
                    .background(hex(0x07C160).copy(alpha = 0.20f)),
                contentAlignment = Alignment.Center,
            ) {
                Text("✓", color = hex(0x07C160), fontSize = 56.sp, fontWeight = FontWeight.Bold)
            }
            // The title and thank-you text sit 20dp apart under the check circle, as set by the
            // enclosing spacedBy.
            Text("申请已提交", color = Color.White, style = MaterialTheme.typography.headlineSmall)
            Text(
                "感谢您对EmoNote的信任与支持\n我们已收到您的申请",
                color = hex(0xD9D9D9), textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Spacer(Modifier.weight(1f))
        Column(
            Modifier.fillMaxWidth().padding(bottom = 34.dp), verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "*审核将在 1-2 个工作日内通过电话或微信与您联系",
                modifier = Modifier.fillMaxWidth(),
                color = hex(0xD9D9D9), textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            // "返回"白色胶囊按钮（位于说明文下方，高 50dp）。
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                Text("返回", color = hex(0x1A1A1A), style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

// ---- 表单通用件 ------------------------------------------------------------

/** 字段组：必填项标题前显示红色星号，标题与内容间距 10dp。 */
@Composable
private fun FieldGroup(label: String, required: Boolean, content: @Composable () -> Unit) {
    // The label row sits 10dp above the slot content. The content lambda is composed as-is, so
    // callers supply their own box.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The red asterisk only marks a field visually. The real required checks are region
            // and name in canSubmit.
            if (required) Text("*", color = hex(0xFF3B30), fontSize = 16.sp)
            Text(label, color = Color.White, fontSize = 16.sp)
        }
        content()
    }
}

/** 表单输入框（高 50 圆角 10 半透明填充 + 描边）。 */
@Composable
private fun InputBox(content: @Composable () -> Unit) {
    // Gives every text field the same 50dp height. CenterStart centres single-line content
    // vertically, and the 20dp horizontal padding keeps it clear of the border.
    Box(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(hex(0xDBDBDB).copy(alpha = 0.20f))
            .border(0.2.dp, hex(0x6B6B6B), RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}
