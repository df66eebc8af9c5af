package com.torsabex.emonote.core.identity

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Hilt entry point for [IdentityStatusStore], resolved only when identity verification is enabled. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface IdentityStatusStoreProvider {
    /**
     * Only rememberIdentityStatusStore calls this, via EntryPointAccessors.fromApplication.
     */
    fun identityStatusStore(): IdentityStatusStore
}
