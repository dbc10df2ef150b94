/*
 * Reads and writes LocalDate as slash-separated day, month and year text. One format object serves
 * both parsing and formatting, so the two directions stay in step.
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
 * Format: `DD/MM/YYYY`
 */
object BarredLocalDateSerializer : KSerializer<LocalDate> {
    /**
     * Built once when the object initializes and public, so other code can parse or format the
     * same text without going through serialization.
     */
    val format: DateTimeFormat<LocalDate> = LocalDate.Format {
        configureFormat(this)
    }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("GtrLocalDate", PrimitiveKind.STRING)

    /**
     * Throws when the decoded text does not match the pattern.
     */
    override fun deserialize(decoder: Decoder) = format.parse(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: LocalDate) =
        encoder.encodeString(format.format(value))

    private fun configureFormat(format: DateTimeFormatBuilder.WithDate) {
        format.byUnicodePattern("dd/MM/yyyy")
    }
}
