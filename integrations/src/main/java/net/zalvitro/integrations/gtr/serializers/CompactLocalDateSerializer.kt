/*
 * Reads and writes LocalDate as eight digits with no separators: year, then month, then day. One
 * shared format is used for both directions.
 */
package net.zalvitro.integrations.gtr.serializers

import kotlinx.datetime.LocalDate
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.DateTimeFormatBuilder
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Format: `YYYYMMDD`
 */
object CompactLocalDateSerializer : KSerializer<LocalDate> {
    /**
     * Public and built once when the object initializes, so other code can reuse the same
     * digit-only pattern.
     */
    val format: DateTimeFormat<LocalDate> = LocalDate.Format {
        configureFormat(this)
    }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("GtrLocalDate", PrimitiveKind.STRING)

    /**
     * Throws when the text does not fit the pattern, such as text containing separators.
     */
    override fun deserialize(decoder: Decoder) = format.parse(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: LocalDate) =
        encoder.encodeString(format.format(value))

    private fun configureFormat(format: DateTimeFormatBuilder.WithDate) {
        format.byUnicodePattern("yyyyMMdd")
    }
}
