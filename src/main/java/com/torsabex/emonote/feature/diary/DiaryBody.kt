package com.torsabex.emonote.feature.diary

import com.torsabex.emonote.feature.diary.data.DiarySegmentDTO
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object DiaryBody {
    private val json =
        Json {
            // Tolerate extra fields and omit null fields in stored bodies.
            ignoreUnknownKeys = true
            explicitNulls = false
        }

    /** Plain text = the text blocks joined by newlines, trimmed. */
    fun plainText(blocks: List<DiaryBlock>): String =
        blocks.filterIsInstance<DiaryBlock.Text>().joinToString("\n") { it.text }.trim()

    /** Encode the interleaved block structure, or null when there are no blocks. */
    fun encodeRich(blocks: List<DiaryBlock>): String? {
        val segs =
            blocks.mapNotNull { b ->
                when (b) {
                    is DiaryBlock.Text -> DiarySegmentDTO("text", text = b.text, key = null)
                    is DiaryBlock.Image ->
                        b.key?.takeIf { it.isNotEmpty() }?.let {
                            DiarySegmentDTO("image", text = null, key = it, ratio = b.ratio)
                        }
                }
            }
        // A body with no segments left is stored as null, not as an empty JSON array.
        if (segs.isEmpty()) return null
        return runCatching {
            json.encodeToString(ListSerializer(DiarySegmentDTO.serializer()), segs)
        }.getOrNull()
    }

    /**
     * Decode a stored body back into an interleaved block list for the editor.
     * Always returns at least one text block; image segments map by their `key`.
     */
    fun decode(
        rich: String?,
        fallbackText: String,
    ): List<DiaryBlock> {
        val segs =
            rich?.let {
                runCatching { json.decodeFromString(ListSerializer(DiarySegmentDTO.serializer()), it) }.getOrNull()
            }
        // A null body, unparsable JSON or an empty list all fall back to a single text block
        // holding fallbackText.
        if (segs.isNullOrEmpty()) return listOf(DiaryBlock.Text(text = fallbackText))

        val blocks = mutableListOf<DiaryBlock>()
        for (seg in segs) {
            when (seg.type) {
                "image" -> {
                    // Zero, negative, infinite or NaN ratios become null rather than reaching
                    // layout code.
                    blocks += DiaryBlock.Image(key = seg.key, ratio = seg.ratio?.takeIf { it > 0f && !it.isInfinite() && !it.isNaN() })
                }
                "text" -> {
                    blocks += DiaryBlock.Text(text = seg.text.orEmpty())
                }
                else -> Unit // unknown type — skip
            }
        }

        val hasImage = blocks.any { it is DiaryBlock.Image }
        val hasText = blocks.any { it is DiaryBlock.Text && it.text.isNotBlank() }
        // Segments that decode to only blank text give the fallback instead of an empty-looking
        // editor.
        if (!hasImage && !hasText) return listOf(DiaryBlock.Text(text = fallbackText))

        // Pad with empty text blocks at both ends so the editor always has a text slot before the
        // first image and after the last one.
        if (blocks.firstOrNull()?.isText != true) blocks.add(0, DiaryBlock.Text(text = ""))
        if (blocks.lastOrNull()?.isText != true) blocks.add(DiaryBlock.Text(text = ""))
        return blocks
    }
}
