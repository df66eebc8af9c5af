package com.torsabex.emonote.feature.invite.data

import kotlinx.serialization.Serializable

/**
 * 邀请状态：`{ bound, inviterReward? }`。bound 表示本人已绑定过邀请码；inviterReward 为邀请一位
 * 好友可获得的魔镜次数，缺省时由界面按 1 显示。
 */
@Serializable
data class InviteStatus(
    val bound: Boolean = false,
    val inviterReward: Int? = null,
)
