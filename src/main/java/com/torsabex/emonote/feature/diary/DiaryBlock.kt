package com.torsabex.emonote.feature.diary

import android.net.Uri
import java.util.UUID

// One block of the in-progress entry. `id` is a stable random id (NOT the list
// index) so item keys survive inserts/deletes.
sealed interface DiaryBlock {
    val id: String
    /**
     * Lets callers check for text without a type test; decode uses it to pad the ends.
     */
    val isText: Boolean

    data class Image(
        override val id: String = UUID.randomUUID().toString(),
        // Stored object key (null until known) + on-device uri.
        val key: String? = null,
        val local: Uri? = null,
        val ratio: Float? = null,
    ) : DiaryBlock {
        override val isText = false
    }

    data class Text(
        override val id: String = UUID.randomUUID().toString(),
        val text: String,
    ) : DiaryBlock {
        override val isText = true
    }
}
