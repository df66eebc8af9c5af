/*
 * Session changes that AuthStore records in its generation clock.
 */
package com.torsabex.emonote.core.auth

internal enum class AuthSessionMutation {
    SIGN_IN,
    SIGN_OUT,
    TOKEN_REFRESH,
}
