@file:JvmName("AppEventsWsClientKt")

package com.torsabex.emonote.core.events

import kotlinx.serialization.json.JsonPrimitive

// Returns the primitive's content, or null if reading it throws.
internal fun JsonPrimitive.contentOrNullSafe(): String? =
  runCatching { content }.getOrNull()
