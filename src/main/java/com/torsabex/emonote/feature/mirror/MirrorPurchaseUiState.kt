/*
 * Immutable state for the mirror purchase screen: products, loading and paying flags, an optional
 * message and an optional new-customer privilege.
 */
package com.torsabex.emonote.feature.mirror

import com.torsabex.emonote.core.payment.MirrorProduct
import com.torsabex.emonote.feature.invite.data.NewCustomerPrivilege

data class MirrorPurchaseUiState(
    val products: List<MirrorProduct> = emptyList(),
    val loading: Boolean = false,
    val paying: Boolean = false,
    val message: String? = null,
    val privilege: NewCustomerPrivilege? = null,
)
