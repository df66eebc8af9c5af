/*
 * Lists the data domains that invalidation events name, each paired with a string code.
 */
package com.torsabex.emonote.core.events

/**
 * 逻辑数据域。这是「让什么失效」的语义单位。
 */
enum class DataDomain(val code: String) {
    MEMBERSHIP("membership"),
    MIRROR_QUOTA("mirror_quota"),
    SERVICE_STATE("service_state"),
    SERVICE_GUIDES("service_guides"),
    USER_STATS("user_stats"),
    INVITE("invite"),
    ADVISOR_REVIEWS("advisor_reviews"),
    DIARY("diary"),
    IDENTITY("identity");

    companion object {
        /**
         * Linear scan over entries; an unknown code yields null instead of throwing.
         */
        fun fromCode(code: String): DataDomain? = entries.find { it.code == code }
    }
}
