/*
 * Defines one GET operation on a fixed web-service path, where Input holds the nif,
 * passwordMobilitat and codiMO values for the call and Output maps the reply. Every Output field
 * may be null.
 */
package net.zalvitro.integrations.gtr.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.GtrHttpMethod
import net.zalvitro.integrations.gtr.GtrOperation
import net.zalvitro.integrations.gtr.models.GtrWsResponse
import net.zalvitro.integrations.gtr.models.GtrWsResultError

object WSIdentificadorsDisponibles : GtrOperation<WSIdentificadorsDisponibles.Input, WSIdentificadorsDisponibles.Output> {
    private val endpoint = "WSBovi/AppJava/Bovi/WSIdentificadorsDisponibles"

    override val path: String = endpoint

    override val method: GtrHttpMethod = GtrHttpMethod.GET

    /**
     * A fixed list of code strings kept on the operation object.
     */
    val availableIdentifiers = listOf("99", "1", "17", "30", "40", "42")

    @Serializable
    data class Input(
        val nif: String,
        val passwordMobilitat: String,
        val codiMO: String
    )

    @Serializable
    data class Output(
        val identificadors: List<IdentificadorGtr>?,
        val codi: String?,
        val descripcio: String?,
        override val errors: List<GtrWsResultError>?
    ) : GtrWsResponse

    /**
     * The JSON keys identificador and identificadorElectronic are read into code and
     * electronicCodeText.
     */
    @Serializable
    data class IdentificadorGtr(
        @SerialName("identificador")
        val code: String,
        @SerialName("identificadorElectronic")
        val electronicCodeText: String
    ) {

        /**
         * Only an empty string becomes null here; whitespace-only text is returned unchanged.
         */
        val electronicCodeOrNull: String? get() = electronicCodeText.ifEmpty { null }
    }
}
