/*
 * Gives callers plain values instead of envelopes. Each method runs one InviteApi request through
 * apiCall or apiCallUnit, and myCode keeps only the inviteCode field of its result. @Singleton
 * lets the injector share one instance.
 */
package com.torsabex.emonote.feature.invite.data

import com.torsabex.emonote.core.network.apiCall
import com.torsabex.emonote.core.network.apiCallUnit
import javax.inject.Inject
import javax.inject.Singleton

/** 邀请模块数据仓库。 */
@Singleton
class InviteRepository @Inject constructor(private val api: InviteApi) {

    /** 我的邀请码。 */
    suspend fun myCode(): String = apiCall { api.myCode() }.inviteCode

    /**
     * Failures here propagate to the caller from apiCall.
     */
    suspend fun status(): InviteStatus = apiCall { api.status() }

    /** 绑定邀请码；失败（如邀请码无效）抛给调用方。 */
    suspend fun bind(code: String) {
        // apiCallUnit discards the JsonObject reply, so callers see only completion or the
        // failure.
        apiCallUnit { api.bind(BindInviteBody(code)) }
    }

    /** 我邀请的用户。 */
    suspend fun invitedUsers(): List<InvitedUser> = apiCall { api.invitedUsers() }

    /** 新用户专享权益。 */
    suspend fun newCustomerPrivilege(): NewCustomerPrivilege = apiCall { api.newCustomerPrivilege() }
}
