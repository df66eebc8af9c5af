/*
 * Serializable recursive node holding a string n and optional children c, which default to null.
 */
package com.torsabex.emonote.feature.profile

import kotlinx.serialization.Serializable

@Serializable
data class RegionNode(
    val n: String,
    val c: List<RegionNode>? = null
)
