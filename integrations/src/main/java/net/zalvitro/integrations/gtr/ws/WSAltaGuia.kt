/*
 * Describes one remote web-service call as a GtrOperation singleton: the request payload it
 * serializes, the response it decodes, and the endpoint path and PUT verb it targets. Input
 * carries the fields sent, with booleans and instants passed through custom serializers. Output
 * exposes the returned fields plus the errors list required by GtrWsResponse. The two enums turn
 * coded strings into constants through CodedSerializer subclasses, and their fromCode lookups
 * return UNKNOWN for unmatched text instead of throwing.
 */
package net.zalvitro.integrations.gtr.ws

import kotlin.time.Instant
import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.GtrHttpMethod
import net.zalvitro.integrations.gtr.GtrOperation
import net.zalvitro.integrations.gtr.serializers.BooleanSerializer
import net.zalvitro.integrations.gtr.serializers.CodedSerializer
import net.zalvitro.integrations.gtr.serializers.CompactInstantSerializer
import net.zalvitro.integrations.gtr.models.CodedEnum
import net.zalvitro.integrations.gtr.models.Especie
import net.zalvitro.integrations.gtr.models.GtrWsResponse
import net.zalvitro.integrations.gtr.models.GtrWsResultError
import net.zalvitro.integrations.gtr.models.TransportType

/**
 * Cridada al WS que permet donar d'alta una o més guies.
 */
object WSAltaGuia : GtrOperation<WSAltaGuia.Input, WSAltaGuia.Output> {
    // Request
    @Serializable
    data class Input(
        val nif: String,
        val passwordMobilitat: String,
        val especie: Especie,
        val explotacioOrigen: String,
        val explotacioDestinacio: String,
        val pais: String?,
        val codiExplotacio: String?,

        @Serializable(BooleanSerializer::class) val temporal: Boolean,
        @Serializable(CompactInstantSerializer::class) val dataSortida: Instant,
        @Serializable(CompactInstantSerializer::class) val dataArribada: Instant,
        val codiAtes: String?,
        val nomTransportista: String?,
        val mitjaTransport: TransportType?,
        val matricula: String?,

        val nifConductor: String?,
        val nomConductor: String?,
        @Serializable(BooleanSerializer::class) val mobilitat: Boolean,
        /** Llista de Identificadors. */
        val identificadors: List<String>,
    )

    // Response
    @Serializable
    data class Output(
        val codiRemo: String?,
        val descripcio: String?,
        @Serializable(TipusGuiaSerializer::class) val tipusGuia: TipusGuia?,
        val validacions: String?,
        override val errors: List<GtrWsResultError>?,
    ) : GtrWsResponse

    /**
     * Bridges CodedSerializer to TipusGuia by handing each decoded string to TipusGuia.fromCode.
     */
    object TipusGuiaSerializer : CodedSerializer<TipusGuia>("TipusGuia") {
        override fun fromCode(s: String): TipusGuia = TipusGuia.fromCode(s)
    }
    /**
     * Same bridge for Validacio, whose codes are full human-readable messages rather than short
     * identifiers.
     */
    object ValidacionsSerializer : CodedSerializer<Validacio>("Validations") {
        override fun fromCode(s: String): Validacio = Validacio.fromCode(s)
    }

    @Serializable(ValidacionsSerializer::class)
    enum class Validacio(override val code: String) : CodedEnum {
        RESTRICTIONS_DST("Té restriccions DST"),
        RESTRICTIONS_ENTRADA("Té restriccions d'entrada"),
        MO_RESTRICTIONS_SORTIDA("La MO té restriccions de sortida"),
        NO_VALIDACIO_DST("No compleix la validació DST"),
        NO_VALIDACIO_TIPUS_EXPLOTACIO("No compleix la validació per Tipus explotació"),
        NO_VALIDACIO_QUALIFICACIO_SANITARIA("No compleix la validació de qualificació sanitària"),
        NO_VALIDACIO_QUALIFICACIO_ZOOTECTNICA("No compleix la validació zootècnica"),
        NO_VALIDACIO_QUALIFICACIO_DST("No compleix la validació DST"),
        ANIMAL_RESTRICCIO_SORTIDA("L'animal te restriccions de sortida"),
        UNKNOWN("");

        companion object {
            /**
             * Built once on first access; associateBy keeps the last constant for a repeated code,
             * so the text shared by NO_VALIDACIO_DST and NO_VALIDACIO_QUALIFICACIO_DST resolves to
             * NO_VALIDACIO_QUALIFICACIO_DST.
             */
            val byCodeMap: Map<String, Validacio> by lazy { entries.associateBy { it.code } }
            /**
             * Exact, case-sensitive match on the whole message, so any change in wording or
             * accents yields UNKNOWN.
             */
            fun fromCode(s: String): Validacio = byCodeMap[s] ?: UNKNOWN
        }
    }

    @Serializable(TipusGuiaSerializer::class)
    enum class TipusGuia(override val code: String) : CodedEnum {
        DST("DST"),
        CSM("CSM"),
        CSM_SVO("CSM_SVO"),
        UNKNOWN(""),
        ;

        companion object {
            /**
             * Here each code equals the constant's name, for example "CSM_SVO" maps to CSM_SVO,
             * while "csm" falls back to UNKNOWN because lookup is exact.
             */
            val byCodeMap: Map<String, TipusGuia> by lazy { entries.associateBy { it.code } }
            fun fromCode(s: String): TipusGuia = byCodeMap[s] ?: UNKNOWN
        }
    }

    override val path: String = "WSBoviGuies/AppJava/guies/WSAltaGuia"
    override val method: GtrHttpMethod = GtrHttpMethod.PUT

    /**
     * Stored as strings in the listed order; a contains check compares text exactly, so "01" would
     * not match "1".
     */
    val codes: List<String> = listOf(
        "99",
        "1",
        "17",
        "30",
        "40",
        "42",
    )
}
