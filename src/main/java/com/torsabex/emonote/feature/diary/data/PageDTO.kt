package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable

/**
 * 分页结果：只读取 records。
 */
@Serializable
data class PageDTO<T>(
    val records: List<T> = emptyList(),
)
