/*
 * Maps the codes "02", "03" and "04" onto ElectronicIdType values for ElectronicIdTypeSerializer;
 * no value has code "01".
 */
package net.zalvitro.integrations.gtr.models

import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.serializers.ElectronicIdTypeSerializer

@Serializable(with = ElectronicIdTypeSerializer::class)
enum class ElectronicIdType(override val code: String) : CodedEnum {
    BolRumial("02"),
    ElectronicInjecion("03"),
    Eartag("04");

    companion object {
        val byCode: Map<String, ElectronicIdType> by lazy { entries.associateBy { it.code } }
        
        /**
         * Unlike the sibling enums, an unknown code raises an UnsupportedOperationException with a
         * message instead of a bare NullPointerException.
         */
        fun fromCode(s: String): ElectronicIdType =
            byCode[s] ?: throw UnsupportedOperationException("$s is no an electronic type code")
    }
}
