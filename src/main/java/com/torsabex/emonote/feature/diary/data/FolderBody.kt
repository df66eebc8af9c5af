package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable

/**
 * Folder 请求体：所有字段都是可选的，默认为 null。
 */
@Serializable
data class FolderBody(
  val name: String? = null,
  val coverUrl: String? = null,
  val isLocked: Int? = null,
  val sortOrder: Int? = null,
)
