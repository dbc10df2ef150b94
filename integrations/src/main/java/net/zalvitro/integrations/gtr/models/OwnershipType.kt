/*
 * Defines two ownership kinds, each keyed by a string code and serialized through
 * LinkTypeSerializer.
 */
package net.zalvitro.integrations.gtr.models

import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.serializers.LinkTypeSerializer

@Serializable(with = LinkTypeSerializer::class)
enum class OwnershipType(override val code: String) : CodedEnum {
    TITULARITAT("1"),
    UBICACIO("2");
    companion object {
        val codeMap: Map<String, OwnershipType> by lazy {
            entries.associateBy { it.code }
        }
        /**
         * Builds codeMap once, on first use. An unknown code makes the !! throw
         * NullPointerException.
         */
        fun findByCode(code: String): OwnershipType = codeMap[code]!!
    }
}
