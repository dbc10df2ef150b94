package net.zalvitro.integrations.gtr.serializers

import net.zalvitro.integrations.gtr.models.Aptitud

/**
 * Decodes and encodes Aptitud as its code string, with the parsing rule left to Aptitud.fromCode.
 */
object AptitudSerializer : CodedSerializer<Aptitud>("Aptitud") {
    override fun fromCode(code: String): Aptitud {
        return Aptitud.fromCode(code)
    }
}
