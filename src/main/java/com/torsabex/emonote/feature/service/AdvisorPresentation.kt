/*
 * Turns AdvisorVO fields into display text, online state and tags, using fallback values when
 * fields are missing, and hands composables the shared AdvisorStore through the Hilt application
 * entry point.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.torsabex.emonote.feature.service.data.AdvisorVO

import dagger.hilt.android.EntryPointAccessors

/** 顾问身份行副标题：它自报的头衔（兜底「情感顾问」）。 */
val AdvisorVO.uiRole: String get() = title ?: "情感顾问"

/** 顾问评分文案（兜底 4.9）。 */
val AdvisorVO.uiRating: String get() = avgRating ?: "4.9"

/** 已服务人数文案；还没人服务则为空。 */
val AdvisorVO.uiServed: String get() {
    val c = servedCount ?: 0
    // Null or zero gives an empty string, so the caller can hide the line; for example, 12345 is
    // grouped as "已服务12,345人".
    return if (c > 0) "已服务${String.format("%,d", c)}人" else ""
}

/** 顾问是否在线：以 agentStatus 为 "online" 判定。 */
val AdvisorVO.uiOnline: Boolean get() = agentStatus == "online"

/**
 * 经验标签列表（`title` 以 | 分隔的标签）。
 * 未配置则给一组默认标签兜底。
 */
val AdvisorVO.uiTags: List<String> get() {
    val raw = (title ?: "").trim()
    // A null or blank title yields these four default tags.
    if (raw.isBlank()) return listOf("当前困惑破局", "重塑内在认知", "1对1语音服务", "定制行动策略")
    // For example, " a | b || c" splits into ["a", "b", "c"], because empty pieces are dropped.
    return raw.split("|").map { it.trim() }.filter { it.isNotEmpty() }
}

/**
 * 经 Hilt 应用级入口取单例 [AdvisorStore]，在 composition 内只取一次。
 */
@Composable
fun rememberAdvisorStore(): AdvisorStore {
    val context = LocalContext.current
    // With no keys, the lookup runs once per composition; the application context ties it to the
    // app-level component.
    return remember {
        EntryPointAccessors
            .fromApplication(context.applicationContext, AdvisorStoreProvider::class.java)
            .advisorStore()
    }
}
