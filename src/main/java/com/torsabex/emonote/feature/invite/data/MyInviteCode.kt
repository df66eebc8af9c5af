package com.torsabex.emonote.feature.invite.data

import kotlinx.serialization.Serializable

/**
 * 사용자 본인의 invite code.
 */
@Serializable
data class MyInviteCode(
    val inviteCode: String,
)
