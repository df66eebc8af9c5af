package com.torsabex.emonote.core.auth

internal fun requiresLegacySessionReauthentication(
    accessToken: String?,
    refreshToken: String?,
): Boolean =
    !accessToken.isNullOrBlank() && refreshToken.isNullOrBlank()

internal fun generationAfter(current: Long, mutation: AuthSessionMutation): Long =
    when (mutation) {
        AuthSessionMutation.SIGN_IN,
        AuthSessionMutation.SIGN_OUT,
        -> current + 1
        AuthSessionMutation.TOKEN_REFRESH -> current
    }

/**
 * True only while logged in and the owner's generation still matches the current one; sign-in and
 * sign-out advance the generation, so an owner from an earlier session is rejected.
 */
internal fun sameSession(isLoggedIn: Boolean, currentGeneration: Long, ownerGeneration: Long): Boolean =
    isLoggedIn && currentGeneration == ownerGeneration

/**
 * Compares session generations only, regardless of the current login state.
 */
internal fun sameSessionGeneration(currentGeneration: Long, ownerGeneration: Long): Boolean =
    currentGeneration == ownerGeneration
