package com.torsabex.emonote.feature.service.data

import kotlinx.serialization.Serializable

/**
 * 服务结束原因数据类
 *
 * @property reason 结束原因，默认为 null
 */
@Serializable
internal data class ServiceEndedPayload(
    val reason: String? = null,
)
