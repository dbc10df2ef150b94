/*
 * Base for enums sent as code strings. Subclasses supply a serial name and a fromCode lookup. This
 * class writes value.code on output and passes decoded text to fromCode on input.
 */
package net.zalvitro.integrations.gtr.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.zalvitro.integrations.gtr.models.CodedEnum

abstract class CodedSerializer<T: CodedEnum>(
    descriptorName: String
) : KSerializer<T> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(descriptorName, PrimitiveKind.STRING)

    /**
     * Must map every value.code back to that same value, or a round trip through serialize and
     * deserialize will not return the original.
     */
    abstract fun fromCode(code: String): T

    override fun deserialize(decoder: Decoder) = fromCode(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(value.code)
}
