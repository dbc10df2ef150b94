/*
 * Defines a GET query that, given credentials, a destination holding and a departure instant,
 * returns movements together with the animals each one carries. The singleton object implements
 * GtrOperation by exposing its relative endpoint path and HTTP method through getters over private
 * constants. The nested serializable classes describe the request and the decoded response.
 * Timestamps, dates and coded fields such as species, sex, breed and transport type go through
 * dedicated serializers rather than the default encoding.
 */
package net.zalvitro.integrations.gtr.ws

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

import net.zalvitro.integrations.gtr.GtrHttpMethod
import net.zalvitro.integrations.gtr.GtrOperation
import net.zalvitro.integrations.gtr.serializers.CompactInstantSerializer
import net.zalvitro.integrations.gtr.serializers.CompactLocalDateSerializer
import net.zalvitro.integrations.gtr.serializers.ElectronicIdTypeSerializer
import net.zalvitro.integrations.gtr.serializers.EspecieSerializer
import net.zalvitro.integrations.gtr.serializers.GenderSerializer
import net.zalvitro.integrations.gtr.serializers.RaceSerializer
import net.zalvitro.integrations.gtr.serializers.TransportSerializer
import net.zalvitro.integrations.gtr.models.CattleBreed
import net.zalvitro.integrations.gtr.models.ElectronicIdType
import net.zalvitro.integrations.gtr.models.Especie
import net.zalvitro.integrations.gtr.models.GtrWsResponse
import net.zalvitro.integrations.gtr.models.GtrWsResultError
import net.zalvitro.integrations.gtr.models.Sexe
import net.zalvitro.integrations.gtr.models.TransportType

/**
 *  Consulta de confirmació de moviment
 */
object WSConsultaConfirmacioMoviment : GtrOperation<WSConsultaConfirmacioMoviment.Input, WSConsultaConfirmacioMoviment.Output> {

    /**
     * Relative path only; the path getter below returns it unchanged on every call, as the method
     * getter does for httpMethod.
     */
    private const val endpointPath = "WSBoviGuies/AppJava/movs/WSConsultaConfirmacioMoviment"
    private val httpMethod = GtrHttpMethod.GET

    override val path: String
        get() = endpointPath
    override val method: GtrHttpMethod
        get() = httpMethod

    // Status codes handled for this query
    val codes = listOf("99", "1", "17","30","40","42")

    /**
     * Request parameters: the caller's credentials plus the destination holding and departure
     * instant. dataSortida is written with CompactInstantSerializer instead of the default Instant
     * encoding.
     */
    @Serializable
    data class Input(
        val nif: String,
        val passwordMobilitat: String,
        val explotacioDestinacio: String,
        @Serializable(CompactInstantSerializer::class)
        val dataSortida: Instant
    )

    /**
     * Both fields are nullable and have no defaults, so a decoded response may hold movements,
     * errors, both or neither, and callers must check each one.
     */
    @Serializable
    data class Output(val moviments: List<Moviment>?, override val errors: List<GtrWsResultError>?) : GtrWsResponse

    /**
     * especie falls back to CATTLE when the key is absent from the payload. Every non-null field
     * without a default, such as regaOrigen, dataArribada or identificadors, must be present or
     * decoding fails.
     */
    @Serializable
    data class Moviment(@Serializable(EspecieSerializer::class)
                        val especie: Especie = Especie.CATTLE,
                        val codiRemo: String,
                        val moOrigen: String?,
                        val regaOrigen: String,
                        val moDestinacio: String,
                        val regaDestinacio: String,
                        @Serializable(CompactInstantSerializer::class)
                        val dataSortida: Instant,
                        @Serializable(CompactInstantSerializer::class)
                        val dataArribada: Instant,
                        val codiAtes: String?,
                        val nomTransportista: String?,
                        @Serializable(TransportSerializer::class)
                        val mitjaTransport: TransportType?,
                        val matricula: String?,
                        val nifConductor: String?,
                        val nomConductor: String?,
                        val identificadors: List<Identificador>
    ) {

        /**
         * One animal in the movement. The electronic identifier and its type are optional. Birth
         * date (a date with no time part), sex, breed, mother, birth holding and birth country are
         * all required.
         */
        @Serializable
        data class Identificador(val identificador: String,
                                 val identificadorElectronic: String?,
                                 @Serializable(ElectronicIdTypeSerializer::class)
                                 val tipusIdentificadorElectronic: ElectronicIdType?,
                                 @Serializable(CompactLocalDateSerializer::class)
                                 val dataNaixement: LocalDate,
                                 @Serializable(GenderSerializer::class)
                                 val sexe: Sexe,
                                 @Serializable(RaceSerializer::class)
                                 val raca: CattleBreed,
                                 val identificadorMare: String,
                                 val explotacioNaixement: String,
                                 val paisNaixement: String)
    }
}
