package com.torsabex.emonote.feature.settings

import com.torsabex.emonote.core.identity.IdentityStatusStore

/** Refreshes the identity status store. */
internal suspend fun refreshIdentityStatus(store: IdentityStatusStore) {
    // Suspends until the store's refresh call returns.
    store.refresh()
}
