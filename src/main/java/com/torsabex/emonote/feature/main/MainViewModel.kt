/*
 * Gives the main screen the selected tab, tab bar visibility and guide badge keys, passing every
 * write to the injected holders rather than keeping its own copy.
 */
package com.torsabex.emonote.feature.main

import androidx.lifecycle.ViewModel
import com.torsabex.emonote.feature.common.ActionGuideBadge
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class MainViewModel @Inject constructor(
    private val tabSelection: MainTabSelection,
    private val tabBar: TabBarVisibility,
    private val guideBadge: ActionGuideBadge,
) : ViewModel() {
    /**
     * Both flows are the singletons' own, so a change made elsewhere, such as hiding the tab bar
     * from another screen, shows here too.
     */
    val selected: StateFlow<MainTab> = tabSelection.selected
    val tabHidden: StateFlow<Boolean> = tabBar.hidden

    /** 현재 새 가이드가 있는 액션 key 집합. */
    val guideBadgeKeys: StateFlow<Set<String>> = guideBadge.newKeys

    /**
     * Goes to the shared MainTabSelection, so every reader of that singleton sees the new tab.
     */
    fun select(tab: MainTab) = tabSelection.select(tab)

    /** 탭바 숨김 여부를 설정한다. */
    fun setTabHidden(v: Boolean) = tabBar.setHidden(v)

    /** 주어진 가이드 뱃지를 일괄 읽음 처리. */
    fun markGuidesSeen(keys: Set<String>) = guideBadge.markAllSeen(keys.toList())
}
