package com.torsabex.emonote.feature.main

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 메인 하단 탭 바 숨김 상태 단일 소스.
 *
 * 하나의 인스턴스를 공유하도록 싱글톤으로 둔다.
 */
@Singleton
class TabBarVisibility @Inject constructor() {
    /**
     * Visible by default until a screen asks to hide it.
     */
    private val _hidden = MutableStateFlow(false)
    val hidden: StateFlow<Boolean> = _hidden.asStateFlow()

    fun setHidden(v: Boolean) {
        // Setting the current value again emits nothing, so repeated calls are harmless.
        _hidden.value = v
    }
}
