/*
 * Holds the selected bottom tab in one injected singleton, so every class given it reads and
 * writes the same flow.
 */
package com.torsabex.emonote.feature.main

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 메인 화면 하단 탭에서 현재 선택된 탭의 단일 소스.
 */
@Singleton
class MainTabSelection @Inject constructor() {
    /**
     * The private mutable flow is written only through select, while callers get the read-only
     * view below.
     */
    private val _selected = MutableStateFlow(MainTab.DIARY)
    val selected: StateFlow<MainTab> = _selected.asStateFlow()

    /**
     * Selecting the tab already shown emits nothing, because StateFlow skips values equal to the
     * current one.
     */
    fun select(tab: MainTab) {
        _selected.value = tab
    }
}
