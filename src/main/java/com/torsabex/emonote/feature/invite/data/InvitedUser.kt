package com.torsabex.emonote.feature.invite.data

import kotlinx.serialization.Serializable

/**
 * 我邀请的一位用户（`invite/invited-users` 列表项）。目前没有界面读取其字段，未知字段在解码时忽略。
 */
@Serializable
class InvitedUser
