/*
 * Describes one GTR web-service operation: a GET on a fixed path whose serializable Input carries
 * a nif, a password, two codes and an optional departure instant, and whose Output lists guides
 * plus a code, description and errors. The consumer of GtrOperation drives the HTTP call through
 * method and path.
 */
package net.zalvitro.integrations.gtr.ws

import kotlin.time.Instant

import kotlinx.serialization.Serializable

import net.zalvitro.integrations.gtr.GtrHttpMethod
import net.zalvitro.integrations.gtr.GtrOperation
import net.zalvitro.integrations.gtr.serializers.BarredInstantSerializer
import net.zalvitro.integrations.gtr.serializers.CompactInstantSerializer
import net.zalvitro.integrations.gtr.models.GtrWsResponse
import net.zalvitro.integrations.gtr.models.GtrWsResultError

object WSGuiaMobilitat : GtrOperation<WSGuiaMobilitat.Input, WSGuiaMobilitat.Output> {
    /**
     * Every Output field is nullable, so a response may omit the guide list entirely; only errors
     * is required by GtrWsResponse.
     */
    @Serializable
    data class Output(
        val guies: List<Guia>?,
        val codi: String?,
        val descripcio: String?,
        override val errors: List<GtrWsResultError>?,
    ) : GtrWsResponse {
        /**
         * Both dates here are mandatory and use BarredInstantSerializer, unlike Input's
         * CompactInstantSerializer.
         */
        @Serializable
        data class Guia(
            val explotacioOrigen: String,
            val remo: String,
            val explotacioDestinacio: String,
            val numeroAnimals: Int,
            val codiTransportista: String?,
            val nifConductor: String?,
            val matricula: String?,
            @Serializable(BarredInstantSerializer::class)
            val dataSortida: Instant,
            @Serializable(BarredInstantSerializer::class)
            val dataArribada: Instant,
            val identificadors: List<String>,
        )
    }

    /**
     * A null dataSortida is encoded as null without reaching CompactInstantSerializer.
     */
    @Serializable
    data class Input(
        val nif: String,
        val passwordMobilitat: String,
        val codiMO: String,
        val codiRega: String,
        @Serializable(CompactInstantSerializer::class)
        val dataSortida: Instant?,
    )

    override val method: GtrHttpMethod = GtrHttpMethod.GET

    override val path: String = "WSBoviGuies/AppJava/guies/WSGuiaMobilitat"
}
