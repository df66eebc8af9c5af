package com.torsabex.emonote.feature.invite.data

import com.torsabex.emonote.core.network.apiCall
import javax.inject.Inject
import javax.inject.Singleton

/** 邀请模块数据仓库。 */
@Singleton
class InviteRepository @Inject constructor(private val api: InviteApi) {

    /** 我的邀请码。 */
    suspend fun myCode(): String = apiCall { api.myCode() }.inviteCode

    /**
     * Unlike bind, failures here propagate to the caller from apiCall.
     */
    suspend fun status(): InviteStatus = apiCall { api.status() }

    /** 绑定邀请码；失败仅忽略。 */
    suspend fun bind(code: String) {
        // runCatching swallows every failure, network errors included, so callers cannot tell a
        // rejected code from success.
        runCatching { apiCall { api.bind(BindInviteBody(code)) } }
    }

    /** 我邀请的用户。 */
    suspend fun invitedUsers(): List<InvitedUser> = apiCall { api.invitedUsers() }

    /** 新用户专享权益。 */
    suspend fun newCustomerPrivilege(): NewCustomerPrivilege = apiCall { api.newCustomerPrivilege() }
}
