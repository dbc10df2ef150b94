/*
 * Maps Boolean to and from the exact strings SI and NO, encoded as a string primitive rather than
 * a native boolean.
 */
package net.zalvitro.integrations.gtr.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object BooleanSerializer : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("GtrBoolean", PrimitiveKind.STRING)

    /**
     * Matching is exact and case-sensitive: "si", an empty string or any other text throws
     * IllegalArgumentException with the received text as its message.
     */
    override fun deserialize(decoder: Decoder) = when (val code = decoder.decodeString()) {
        "SI" -> true
        "NO" -> false
        else -> throw IllegalArgumentException(code)
    }

    override fun serialize(encoder: Encoder, value: Boolean) =
        encoder.encodeString(if (value) "SI" else "NO")
}
