/*
 * Pairs an access token and a refresh token with the generation they belong to.
 */
package com.torsabex.emonote.core.auth

data class TokenRefreshSnapshot(
    val generation: Long,
    val accessToken: String,
    val refreshToken: String,
)
