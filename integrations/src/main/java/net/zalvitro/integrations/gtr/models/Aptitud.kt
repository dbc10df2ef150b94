/*
 * Maps the codes "01", "02" and "03" onto the three Aptitud values, each carrying a description,
 * and serializes them through AptitudSerializer.
 */
package net.zalvitro.integrations.gtr.models

import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.serializers.AptitudSerializer

@Serializable(with = AptitudSerializer::class)
enum class Aptitud(override val code: String, val description: String) : CodedEnum {
    MILK("01", "Llet"),
    MEAT("02", "Carn"),
    MIXED("03", "Mixta");

    companion object {
        val byCode: Map<String, Aptitud> by lazy { entries.associateBy { it.code } }
        
        /**
         * An unknown code fails with a NullPointerException from the !! operator.
         */
        fun fromCode(s: String): Aptitud = byCode[s]!!
    }
}
