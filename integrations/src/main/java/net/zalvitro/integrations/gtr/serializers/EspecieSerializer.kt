package net.zalvitro.integrations.gtr.serializers

import net.zalvitro.integrations.gtr.models.Especie

/**
 * Decodes and encodes Especie as its code string, with the parsing rule left to Especie.fromCode.
 */
object EspecieSerializer : CodedSerializer<Especie>("Especie") {
    override fun fromCode(code: String): Especie {
        return Especie.fromCode(code)
    }
}
