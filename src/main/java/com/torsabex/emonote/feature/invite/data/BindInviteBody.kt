/*
 * Request body for binding an invite code, serialized with one code field.
 */
package com.torsabex.emonote.feature.invite.data

import kotlinx.serialization.Serializable

@Serializable data class BindInviteBody(val code: String)
