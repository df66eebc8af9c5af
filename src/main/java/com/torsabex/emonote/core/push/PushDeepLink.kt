package com.torsabex.emonote.core.push

/**
 * 推送载荷的落点数据：服务端透传的 type / link。
 */
data class PushDeepLink(val type: String?, val link: String?)
