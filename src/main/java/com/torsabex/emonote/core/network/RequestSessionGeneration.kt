/*
 * Wraps a session generation number so it can be attached to an OkHttp request as a tag.
 */
package com.torsabex.emonote.core.network

data class RequestSessionGeneration(val value: Long)
