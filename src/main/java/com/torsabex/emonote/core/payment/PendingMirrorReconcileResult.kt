/*
 * Holds counts from one pass: orders checked, recovered as paid, and still pending.
 */
package com.torsabex.emonote.core.payment

data class PendingMirrorReconcileResult(
    val checkedCount: Int,
    val recoveredPaidCount: Int,
    val stillPendingCount: Int,
)
