package com.torsabex.emonote.feature.diary

// Hilt EntryPoint that exposes the AuthStore to code outside injected classes.
@dagger.hilt.EntryPoint
@dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
interface AuthStoreEntryPoint {
    /**
     * Returns the singleton-scoped AuthStore from the application component.
     */
    fun authStore(): com.torsabex.emonote.core.auth.AuthStore
}
