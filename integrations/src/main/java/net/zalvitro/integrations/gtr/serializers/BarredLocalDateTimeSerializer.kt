/*
 * Reads and writes LocalDateTime as a slash-separated date plus a 24-hour time to the minute. One
 * format object is shared between parsing and formatting.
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
 * Format: `DD/MM/YYYY HH:mm`
 */
object BarredLocalDateTimeSerializer : KSerializer<LocalDateTime> {
    /**
     * Public and built once, so other code can reuse the exact minute-precision pattern.
     */
    val format: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
        configureFormat(this)
    }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("GtrLocalDateTimeWithBars", PrimitiveKind.STRING)

    /**
     * Text that carries seconds does not match the pattern, so decoding it throws.
     */
    override fun deserialize(decoder: Decoder) = format.parse(decoder.decodeString())

    /**
     * The value's seconds and smaller units are not written, so a round trip keeps only whole
     * minutes.
     */
    override fun serialize(encoder: Encoder, value: LocalDateTime) =
        encoder.encodeString(format.format(value))

    private fun configureFormat(format: DateTimeFormatBuilder.WithDateTime) {
        format.byUnicodePattern("dd/MM/yyyy HH:mm")
    }
}
