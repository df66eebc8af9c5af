package com.torsabex.emonote.feature.diary.data

import kotlinx.serialization.Serializable

/**
 * 删除文件夹的返回结果：只有可选的 cleared 字段。
 */
@Serializable
data class FolderDeleteResult(
  val cleared: Boolean? = null,
)
