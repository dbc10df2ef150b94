package net.zalvitro.integrations.gtr.ws

import kotlin.time.Instant
import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.GtrHttpMethod
import net.zalvitro.integrations.gtr.GtrOperation
import net.zalvitro.integrations.gtr.models.Especie
import net.zalvitro.integrations.gtr.models.GtrWsResponse
import net.zalvitro.integrations.gtr.models.GtrWsResultError
import net.zalvitro.integrations.gtr.models.TransportType
import net.zalvitro.integrations.gtr.serializers.CompactInstantSerializer

/**
 * Modifica una guia de mobilitat existent al GTR.
 */
object WSModificarGuiaMobilitat :
    GtrOperation<WSModificarGuiaMobilitat.Input, WSModificarGuiaMobilitat.Output> {

    /**
     * The path has no host part, so the base address comes from outside this object.
     */
    override val path = "WSBoviGuies/AppJava/guies/WSModificarGuiaMobilitat"
    /**
     * This operation uses PUT because it modifies an existing guide.
     */
    override val method = GtrHttpMethod.PUT

    /**
     * Both timestamps are encoded with CompactInstantSerializer rather than the default Instant
     * format, so a new date field needs the same annotation to be sent in that form. The guide
     * being changed is named by codiRemo, and its value is sent as given. Empty strings or an
     * empty identificadors list are not rejected here.
     */
    @Serializable
    data class Input(
        val nif: String,
        val passwordMobilitat: String,
        val especie: Especie,
        /** Codi REMO de la guia a modificar. */
        val codiRemo: String,
        /** Data i hora de sortida del transport. */
        @Serializable(with = CompactInstantSerializer::class)
        val dataSortida: Instant,
        /** Data i hora prevista d'arribada. */
        @Serializable(with = CompactInstantSerializer::class)
        val dataArribada: Instant,
        val codiAtes: String,
        val nomTransportista: String,
        val mitjaTransport: TransportType,
        /** Matrícula del vehicle de transport. */
        val matricula: String,
        val nifConductor: String,
        val nomConductor: String,
        val identificadors: List<String>
    )

    /**
     * Resposta del servei de modificació de guia.
     *
     * @param codiRemo              Codi REMO de la guia modificada, o null.
     * @param descripcio            Descripció retornada pel GTR, o null.
     * @param errors                Errors retornats pel GTR, o null.
     */
    @Serializable
    data class Output(
        val codiRemo: String?,
        val descripcio: String?,
        override val errors: List<GtrWsResultError>?
    ) : GtrWsResponse

}
