/*
 * Renders the bottom sheet for buying mirror quota. It loads products from MirrorPurchaseViewModel
 * and maps each MirrorProduct to a card through optionFor, using server fields first and then the
 * matching defaultOptions entry. The chosen product and payment channel are local Compose state,
 * and the pay button and the restore link pass them, together with onPaid, to model.purchase and
 * model.reconcile. While ui.paying is true, the backdrop, pay button and restore link are
 * disabled, so the sheet can't be dismissed or started again during a payment.
 */
package com.torsabex.emonote.feature.mirror

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.torsabex.emonote.core.payment.MirrorProduct
import com.torsabex.emonote.designsystem.hex

/** 默认套餐：服务端商品未到时的文案与价格兜底（按 skuKey 或次数与商品对应）。 */
private val defaultOptions = listOf(
    PurchaseOption("trial", "体验包", "1次", "￥9.9", "先试一次魔镜"),
    PurchaseOption("regular", "常用包", "3次", "￥19.9", "约￥6.6/次", recommended = true),
    PurchaseOption("value", "超值包", "5次", "￥29.9", "约￥6.0/次"),
)

/** 商品 → 展示项：服务端给的字段优先，缺的用同一套餐的默认项补。 */
private fun optionFor(product: MirrorProduct): PurchaseOption {
    // Matching by skuKey comes first, and count is tried only if that misses. For example, a
    // product with a null skuKey and count 3 picks the 常用包 default because its countText is "3次".
    // If count is null, the second lookup never matches.
    val fallback = defaultOptions.firstOrNull { it.skuKey == product.skuKey }
        ?: defaultOptions.firstOrNull { product.count != null && it.countText == "${product.count}次" }
    // Each field falls back from server value to default value to a constant. With no skuKey and
    // no default match, skuKey becomes productId as a string, title becomes 魔镜次数包, and countText,
    // desc and price become empty. recommended is true if either the product or the matched
    // default says so.
    return PurchaseOption(
        skuKey = product.skuKey ?: fallback?.skuKey ?: product.productId.toString(),
        title = product.name ?: fallback?.title ?: "魔镜次数包",
        countText = product.count?.let { "${it}次" } ?: fallback?.countText.orEmpty(),
        priceFallback = product.price ?: fallback?.priceFallback ?: "",
        desc = product.desc ?: fallback?.desc.orEmpty(),
        recommended = product.recommended || fallback?.recommended == true,
    )
}

/**
 * 魔镜额度购买页：选套餐、选渠道（微信 / 支付宝）、支付；支付成功回调 [onPaid]。
 * 底部「恢复购买」对账未完成的订单。
 */
@Composable
fun MirrorPurchaseSheet(
    onDismiss: () -> Unit,
    onPaid: () -> Unit,
    model: MirrorPurchaseViewModel = hiltViewModel(),
) {
    // Keyed on model, so load runs once per view model instance rather than on every
    // recomposition.
    LaunchedEffect(model) { model.load() }
    val ui by model.ui.collectAsState()
    // null means no card has been tapped yet. The fallback chain below then picks one, so a
    // selection still resolves after products reload or the tapped product disappears.
    var selectedId by remember { mutableStateOf<Long?>(null) }
    // true selects WeChat and false selects Alipay; the value is passed straight to purchase.
    var wechat by remember { mutableStateOf(true) }
    val products = ui.products
    // Selection order is the tapped product if it is still listed, else the first recommended,
    // else the first product. With an empty list this is null, which disables the pay button.
    val selected = products.firstOrNull { it.productId == selectedId }
        ?: products.firstOrNull { it.recommended }
        ?: products.firstOrNull()
    val amber = hex(0xFFCC00)

    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    // A backdrop tap dismisses only when no payment is in flight.
                    if (!ui.paying) onDismiss()
                },
        )
        // The empty click handler with no indication below swallows taps on the sheet, so they
        // never reach the backdrop and dismiss it.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                .background(hex(0x6B6B6B))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("购买魔镜额度", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            ui.privilege?.let { p ->
                Spacer(Modifier.height(6.dp))
                // rewardCount 2 and daysLeft 5 give 新客特权：首次购买加赠2次，剩5天. A null rewardCount falls
                // back to the generic 加赠额度, and a null daysLeft drops the suffix.
                val extra = p.rewardCount?.let { "加赠${it}次" } ?: "加赠额度"
                val days = p.daysLeft?.let { "，剩${it}天" }.orEmpty()
                Text("新客特权：首次购买$extra$days", color = amber, fontSize = 12.sp)
            }
            Spacer(Modifier.height(18.dp))
            // The spinner shows only while nothing is listed yet, so a reload with existing
            // products keeps showing cards. When the list is empty and not loading, ui.message
            // becomes the empty-state text.
            if (ui.loading && products.isEmpty()) {
                CircularProgressIndicator(Modifier.padding(vertical = 32.dp), color = Color.White)
            } else if (products.isEmpty()) {
                Text(
                    ui.message ?: "暂无可购买的套餐",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 32.dp),
                )
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each card compares its productId with the resolved selected product, so the
                    // highlighted card is always what the pay button would buy, even before any
                    // tap.
                    products.forEach { product ->
                        OptionCard(
                            option = optionFor(product),
                            selected = product.productId == selected?.productId,
                            modifier = Modifier.weight(1f),
                            onClick = { selectedId = product.productId },
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ChannelChip("微信支付", wechat, Modifier.weight(1f)) { wechat = true }
                ChannelChip("支付宝", !wechat, Modifier.weight(1f)) { wechat = false }
            }
            // The message is shown here only when products exist; otherwise it was already shown
            // above as the empty-state text.
            if (products.isNotEmpty()) ui.message?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = amber, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(16.dp))
            // The price comes from the same optionFor mapping as the card, so the button and the
            // card show the same server or default price. splitMirrorPrice splits it into symbol
            // and amount.
            val price = selected?.let { splitMirrorPrice(optionFor(it).priceFallback) }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (selected != null && !ui.paying) amber else hex(0x7A7A7A))
                    .clickable(enabled = selected != null && !ui.paying) {
                        // purchase receives onPaid to continue once the payment succeeds.
                        selected?.let { model.purchase(it, wechat, onPaid) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (ui.paying) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    // An empty amount falls back to plain 立即支付; this happens when neither the
                    // server nor a default supplies a price.
                    Text(
                        if (price != null && price.amount.isNotEmpty()) "立即支付 ${price.symbol}${price.amount}" else "立即支付",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Restore reconciles unfinished orders and reuses onPaid, so a recovered payment
            // continues the same way as a fresh one.
            Text(
                "恢复购买",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp,
                modifier = Modifier.clickable(enabled = !ui.paying) { model.reconcile(onPaid) }.padding(6.dp),
            )
        }
    }
}

/**
 * Draws one package card, where the selected state thickens the border to 2dp in amber.
 * recommended only appends ·推荐 to the title, and desc is left out when it is empty.
 */
@Composable
private fun OptionCard(option: PurchaseOption, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val amber = hex(0xFFCC00)
    val price = splitMirrorPrice(option.priceFallback)
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(hex(0x7A7A7A))
            .border(if (selected) 2.dp else 1.dp, if (selected) amber else Color.White.copy(alpha = 0.15f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp, horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(if (option.recommended) "${option.title}·推荐" else option.title, color = Color.White, fontSize = 13.sp)
        Text(option.countText, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(price.symbol, color = amber, fontSize = 12.sp)
            Text(price.amount, color = amber, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        }
        if (option.desc.isNotEmpty()) Text(option.desc, color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp)
    }
}

/**
 * Draws the payment-channel toggle. The caller owns which chip is selected and flips its own flag
 * in onClick.
 */
@Composable
private fun ChannelChip(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .height(40.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Color.White.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.06f))
            .border(1.dp, if (selected) hex(0xFFCC00) else Color.Transparent, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 14.sp)
    }
}
