package net.zalvitro.integrations.gtr.serializers

import net.zalvitro.integrations.gtr.models.TransportType

/**
 * Decodes and encodes TransportType as its code string, with the parsing rule left to
 * TransportType.findByCode.
 */
object TransportSerializer : CodedSerializer<TransportType>("Transport") {
    override fun fromCode(code: String): TransportType {
        return TransportType.findByCode(code)
    }
}
