/*
 * Lists transport modes, each with a two-digit string code and a Catalan label, serialized through
 * TransportSerializer.
 */
package net.zalvitro.integrations.gtr.models

import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.serializers.TransportSerializer

@Serializable(with = TransportSerializer::class)
enum class TransportType(override val code: String, val description: String) : CodedEnum {
    TRUCK("04", "Camió"),
    SHIP("05", "Vaixell"),
    PLANE("06", "Avió"),
    TRAIN("07", "Tren"),
    FOOT("08", "Conducció a peu"),
    OTHER("99", "Altres");

    companion object {
        val codeMap: Map<String, TransportType> by lazy {
            entries.associateBy { it.code }
        }
        /**
         * Matching is by exact string, so "04" returns TRUCK but "4" has no entry and throws
         * NullPointerException.
         */
        fun findByCode(code: String): TransportType = codeMap[code]!!
    }
}
