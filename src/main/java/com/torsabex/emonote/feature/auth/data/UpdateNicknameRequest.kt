package com.torsabex.emonote.feature.auth.data

import kotlinx.serialization.Serializable

/** 修改昵称请求 body：`{ nickname }`。 */
@Serializable
data class UpdateNicknameRequest(
    val nickname: String,
)
