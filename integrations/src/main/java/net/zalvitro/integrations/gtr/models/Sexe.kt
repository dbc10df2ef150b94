/*
 * Maps code "01" to Female and "02" to Male for GenderSerializer; the declaration order differs
 * from the code order.
 */
package net.zalvitro.integrations.gtr.models

import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.serializers.GenderSerializer

@Serializable(with = GenderSerializer::class)
enum class Sexe(override val code: String) : CodedEnum {
    Male("02"),
    Female("01");

    companion object {
        val byCode: Map<String, Sexe> by lazy { entries.associateBy { it.code } }
        
        /**
         * Unknown codes throw a NullPointerException.
         */
        fun fromCode(s: String): Sexe = byCode[s]!!
    }
}
