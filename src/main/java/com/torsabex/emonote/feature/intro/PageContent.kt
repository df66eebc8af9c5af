package com.torsabex.emonote.feature.intro

/** Per-page data. */
internal data class PageContent(
    val headline: List<String>,
    val sub: List<String>,
    val headlineTop: Float,
    val subTop: Float,
    val winTitle: String,
    val winSub: List<String>,
)
