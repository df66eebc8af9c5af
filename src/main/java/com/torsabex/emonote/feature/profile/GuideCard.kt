/*
 * Holds one guide card's text fields, with the key defaulting to empty.
 */
package com.torsabex.emonote.feature.profile

data class GuideCard(
    val key: String = "",
    val author: String,
    val date: String,
    val body: String
)
