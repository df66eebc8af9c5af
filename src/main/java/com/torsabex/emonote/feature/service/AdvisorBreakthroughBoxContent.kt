/*
 * Renders the advisor area inside a BoxWithConstraints. With no advisors it shows a crossed-out
 * people icon and a status message; otherwise it shows a horizontal pager of advisor cards sized
 * from the box's max width. The caller owns the PagerState and the detail state, and the store's
 * loaded flag picks the message.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.service.data.AdvisorVO

/**
 * Implements a composable function type, so an instance can be passed directly as the content
 * lambda of a BoxWithConstraints.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class AdvisorBreakthroughBoxContent(
    private val adv: List<AdvisorVO>,
    private val pg: PagerState,
    private val store: AdvisorStore,
    private val onReview: ((AdvisorVO) -> Unit)?,
    private val detailAdvisor: MutableState<AdvisorVO?>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        // An empty list takes the placeholder branch, so the pager below never indexes into an
        // empty list.
        if (adv.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val slashCol = hex(0x7B7B7B)
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            // diagonal slash drawn across the icon
                            .drawWithContent {
                                // Content is drawn first, so the slash lands on top of the icon
                                // rather than beneath it.
                                drawContent()
                                // Stroke and endpoints scale with the box: at 36dp the line is
                                // about 2.16dp wide and runs from 6.48dp to 29.52dp on both axes.
                                val sw = size.width * 0.06f
                                drawLine(
                                    color = slashCol,
                                    start = Offset(size.width * .18f, size.height * .18f),
                                    end = Offset(size.width * .82f, size.height * .82f),
                                    strokeWidth = sw,
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Outlined.People, null, Modifier.size(36.dp), tint = slashCol)
                    }
                    // The loaded flag separates a finished load that found no advisors from a load
                    // still in progress.
                    Text(
                        if (store.loaded) "当前没有在线顾问，请稍后再来" else "顾问加载中…",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = hex(0xB8B8B8)
                    )
                }
            }
        } else {
            // The pager is forced 32dp wider than the box and is centered on it, so each page of
            // exactly maxWidth lines up with the box. At maxWidth 360dp the pager is 392dp, and
            // the next page starts at 16 + 360 + 16 = 392dp.
            HorizontalPager(
                state = pg,
                modifier = Modifier
                    .requiredWidth(boxScope.maxWidth + 16.dp * 2)
                    .fillMaxHeight(),
                contentPadding = PaddingValues(horizontal = 16.dp),
                pageSize = PageSize.Fixed(boxScope.maxWidth),
                pageSpacing = 16.dp,
            ) { page ->
                AdvisorCard(adv[page]) {
                    // A non-null review callback takes precedence, and the detail state is set
                    // only when no callback was given.
                    if (onReview != null) onReview.invoke(adv[page]) else detailAdvisor.value = adv[page]
                }
            }
        }
    }
}
