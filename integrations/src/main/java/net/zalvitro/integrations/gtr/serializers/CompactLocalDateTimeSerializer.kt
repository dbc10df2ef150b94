/*
 * Reads and writes LocalDateTime as twelve digits with no separators: year, month, day, hour and
 * minute. One shared format is used for both parsing and formatting.
 */
package net.zalvitro.integrations.gtr.serializers

import kotlinx.datetime.LocalDateTime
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
 * Format: `YYYYMMDDHHmm`
 */
object CompactLocalDateTimeSerializer : KSerializer<LocalDateTime> {
    /**
     * Public and built once, so other code can reuse the same minute-precision pattern.
     */
    val format: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
        configureFormat(this)
    }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("GtrInstant", PrimitiveKind.STRING)

    /**
     * Text of the wrong length or with separators does not match the pattern, so decoding throws.
     */
    override fun deserialize(decoder: Decoder) = format.parse(decoder.decodeString())

    /**
     * Seconds and smaller units are not written, so only whole minutes survive a round trip.
     */
    override fun serialize(encoder: Encoder, value: LocalDateTime) =
        encoder.encodeString(format.format(value))

    private fun configureFormat(format: DateTimeFormatBuilder.WithDateTime) {
        format.byUnicodePattern("yyyyMMddHHmm")
    }
}
