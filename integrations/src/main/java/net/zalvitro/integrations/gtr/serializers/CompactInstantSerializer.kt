package net.zalvitro.integrations.gtr.serializers

import kotlin.time.Instant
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
import net.zalvitro.integrations.gtr.models.LocalDateTime
import net.zalvitro.integrations.gtr.models.toInstant

/**
 * Format: `YYYYMMDDHHMM`
 */
object CompactInstantSerializer : KSerializer<Instant> {
    /**
     * Built once and reused; for example 3 March 2024 at 09:05 is written as "202403030905".
     */
    val format: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
        configureFormat(this)
    }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("GtrLocalDateTime", PrimitiveKind.STRING)

    /**
     * Parses wall-clock text first, then toInstant turns that local time into an Instant, so
     * the zone rule lives in that helper.
     */
    override fun deserialize(decoder: Decoder) =
        format.parse(decoder.decodeString()).toInstant()

    /**
     * Converts through LocalDateTime(instant) before formatting, so seconds and smaller units are
     * dropped from the output.
     */
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(
        format.format(
            LocalDateTime(value),
        )
    )

    /**
     * Minute precision only; a string with seconds or a missing digit fails to parse.
     */
    private fun configureFormat(format: DateTimeFormatBuilder.WithDateTime) {
        format.byUnicodePattern("yyyyMMddHHmm")
    }
}
