/*
 * Supplies one pager page: it shows the advisor card at the given index, and tapping the card
 * always stores that advisor in the shared detail state.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torsabex.emonote.feature.service.data.AdvisorVO

@OptIn(ExperimentalFoundationApi::class)
private class AdvisorServicePopupPageContent(
    private val adv: List<AdvisorVO>,
    private val detailAdvisor: MutableState<AdvisorVO?>,
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(pagerScope: PagerScope, page: Int) {
        // The page index must be within the advisor list's bounds.
        AdvisorCard(adv[page]) { detailAdvisor.value = adv[page] }
    }
}
