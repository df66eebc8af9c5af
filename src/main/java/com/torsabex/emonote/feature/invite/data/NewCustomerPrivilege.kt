package com.torsabex.emonote.feature.invite.data

import kotlinx.serialization.Serializable

/**
 * 신규 고객 인센 적격 여부. 필드가 없으면 `eligible=false` + null fields.
 *
 * @property eligible 신규 고객 인센 적격 여부
 * @property daysLeft 남은 일수
 * @property rewardCount 보상 누적 수
 * @property deadline 인센 deadline
 */
@Serializable
data class NewCustomerPrivilege(
    val eligible: Boolean = false,
    val daysLeft: Int? = null,
    val rewardCount: Int? = null,
    val deadline: String? = null,
)
