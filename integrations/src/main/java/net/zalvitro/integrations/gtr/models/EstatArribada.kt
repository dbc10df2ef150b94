/*
 * Maps arrival-state codes onto slaughterhouse and farmer outcomes with Catalan descriptions, and
 * serializes them through EstatArribadaSerializer.
 */
package net.zalvitro.integrations.gtr.models

import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.serializers.EstatArribadaSerializer

@Serializable(with = EstatArribadaSerializer::class)
enum class EstatArribada(override val code: String, val description: String) : CodedEnum {
    SLAUGHTERHOUSE_SACRIFIED("80", "Escorxador-Sacrificat"),
    SLAUGHTERHOUSE_DEAD_TRANSPORT("90", "Escorxador-Mort durant transport"),
    SLAUGHTERHOUSE_DEAD_ARRIBAL("94", "Escorxador-Mort quadres"),
    FARMER_ARRIVED("92", "Ramader-Arribat"),
    FARMER_DEAD_TRANSPORT("93", "Ramader-Mort durant transport")
    ;

    companion object {
        /**
         * Entries are not in code order (92 and 93 come after 94), so look values up by code, not
         * by ordinal.
         */
        val byCode: Map<String, EstatArribada> by lazy { entries.associateBy { it.code } }

        /**
         * Unknown codes throw a NullPointerException.
         */
        fun fromCode(s: String): EstatArribada = byCode[s]!!
    }
}
