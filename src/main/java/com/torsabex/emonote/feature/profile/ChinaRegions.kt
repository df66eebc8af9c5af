package com.torsabex.emonote.feature.profile

import android.content.Context

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Loads the bundled China administrative-divisions tree from assets/ChinaRegions.json.
 * Cached in memory — the JSON is parsed at most once per process.
 */
object ChinaRegions {
    /**
     * Not synchronized: two first calls on different threads may each parse the file, and the last
     * one wins.
     */
    private var _all: List<RegionNode>? = null
    /**
     * Unknown keys in the asset are ignored, so extra fields do not break parsing.
     */
    private val jsonParser = Json { ignoreUnknownKeys = true }

    fun load(context: Context): List<RegionNode> {
        _all?.let { return it }
        val text = context.assets.open("ChinaRegions.json")
            .bufferedReader(Charsets.UTF_8).readText()
        return jsonParser.decodeFromString(ListSerializer(RegionNode.serializer()), text)
            .also { _all = it }
    }
}
