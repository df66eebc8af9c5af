/*
 * Decodes a Long that a JSON payload may send either as a number or as a quoted string, and always
 * encodes it back as a plain number. Under a JSON decoder it reads the raw element, tries the
 * numeric view first, then parses the text. Other formats use plain decodeLong.
 */
package com.torsabex.emonote.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 兼容数字 / 字符串形式的 Long。
 */
internal object FlexibleLongSerializer : KSerializer<Long> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleLong", PrimitiveKind.LONG)

    /**
     * Non-JSON decoders get no string fallback, so a quoted value there fails inside decodeLong.
     */
    override fun deserialize(decoder: Decoder): Long = when (val input = decoder as? JsonDecoder) {
        null -> decoder.decodeLong()
        else -> {
            val element = input.decodeJsonElement()
            // Objects and arrays are rejected here, before any parsing is attempted.
            val primitive = element as? JsonPrimitive
                ?: throw SerializationException("期望数字或字符串形式的 Long,收到: $element")
            // For example, 42 and "42" both decode, while "12.5" and a JSON null (content "null")
            // fail both parses and throw.
            primitive.longOrNull
                ?: primitive.content.toLongOrNull()
                ?: throw SerializationException("无法解析为 Long: ${primitive.content}")
        }
    }

    /**
     * Output is always numeric, so an input of "42" is written back as 42.
     */
    override fun serialize(encoder: Encoder, value: Long) {
        encoder.encodeLong(value)
    }
}
