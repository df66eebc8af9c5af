/*
 * Invite screen state: the code, an optional status, and the invited users, all empty by default.
 */
package com.torsabex.emonote.feature.invite

import com.torsabex.emonote.feature.invite.data.InviteStatus
import com.torsabex.emonote.feature.invite.data.InvitedUser

data class InviteUiState(
    val code: String = "",
    val status: InviteStatus? = null,
    val invited: List<InvitedUser> = emptyList()
)
