/*
 * Turns selectTabFromCallOverlay into a one-argument MainTab callback by holding its other five
 * arguments and passing the chosen tab last.
 */
package com.torsabex.emonote.feature.service

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torsabex.emonote.feature.main.MainTab

class CallOverlayTabSelector(
    val onTabSelected: (MainTab) -> Unit,
    val enabled: Boolean,
    val context: Context,
    val callController: CallController,
    val detailDraft: MutableState<CallDetailDraft>,
) : (MainTab) -> Unit {

    override fun invoke(it: MainTab) =
        selectTabFromCallOverlay(onTabSelected, enabled, context, callController, detailDraft, it)
}
