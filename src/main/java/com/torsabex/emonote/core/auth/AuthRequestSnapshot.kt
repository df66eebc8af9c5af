/*
 * Generation and access token read together under the AuthStore lock.
 */
package com.torsabex.emonote.core.auth

internal data class AuthRequestSnapshot(
    val generation: Long,
    val accessToken: String?,
)
