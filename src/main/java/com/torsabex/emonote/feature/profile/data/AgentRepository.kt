package com.torsabex.emonote.feature.profile.data

import com.torsabex.emonote.core.network.apiCall
import com.torsabex.emonote.core.network.apiCallUnit

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AgentRepository @Inject constructor(private val api: AgentApi) {
    suspend fun status(): AgentApplication? = apiCall { api.status() }

    /**
     * realName is sent as contactName, and a null wechatId is passed into the body as is.
     */
    suspend fun submit(realName: String, region: String, wechatId: String?) =
        apiCallUnit { api.submit(AgentSubmitBody(contactName = realName, region = region, wechat = wechatId)) }
}
