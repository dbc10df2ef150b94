package net.zalvitro.integrations.gtr.serializers

import net.zalvitro.integrations.gtr.models.EstatArribada

/**
 * Decodes and encodes EstatArribada as its code string, with the parsing rule left to
 * EstatArribada.fromCode.
 */
object EstatArribadaSerializer : CodedSerializer<EstatArribada>("EstatArribada") {
    override fun fromCode(code: String): EstatArribada {
        return EstatArribada.fromCode(code)
    }
}
