package com.torsabex.emonote.core.identity

/** Hilt entry point for [IdentityStatusStore], resolved only when identity verification is enabled. */
interface IdentityStatusStoreProvider {
    /**
     * Only rememberIdentityStatusStore calls this, via EntryPointAccessors.fromApplication.
     */
    fun identityStatusStore(): IdentityStatusStore
}
