/*
 * Holds the only Especie value, CATTLE with code "01", and serializes it through
 * EspecieSerializer.
 */
package net.zalvitro.integrations.gtr.models

import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.serializers.EspecieSerializer

@Serializable(with = EspecieSerializer::class)
enum class Especie(override val code: String, val description: String) : CodedEnum {
    CATTLE("01", "Bovi");

    companion object {
        val byCode: Map<String, Especie> by lazy { entries.associateBy { it.code } }
        
        /**
         * Any code but "01" fails with a NullPointerException.
         */
        fun fromCode(s: String): Especie = byCode[s]!!
    }
}
