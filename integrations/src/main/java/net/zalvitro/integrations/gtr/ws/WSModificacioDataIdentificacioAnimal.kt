/*
 * Describes one GTR call as a GtrOperation from Input to GtrWsResult, sending PUT to a fixed
 * endpoint path. Input carries credentials, an animal identifier and an identification date.
 */
package net.zalvitro.integrations.gtr.ws

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.GtrHttpMethod
import net.zalvitro.integrations.gtr.GtrOperation
import net.zalvitro.integrations.gtr.models.GtrWsResult
import net.zalvitro.integrations.gtr.serializers.CompactLocalDateSerializer

object WSModificacioDataIdentificacioAnimal : GtrOperation<WSModificacioDataIdentificacioAnimal.Input, GtrWsResult> {
    private const val endpoint = "WSBovi/AppJava/Bovi/WSModificacioDataIdentificacioAnimal"
    override val method = GtrHttpMethod.PUT

    override val path: String
        get() = endpoint
    /**
     * Returns the same value as method, which is PUT.
     */
    val httpMethod: GtrHttpMethod
        get() = method

    /**
     * dataIdentificacio is encoded by CompactLocalDateSerializer instead of the default LocalDate
     * serializer. nif and passwordMobilitat go into the same serialized object as plain strings.
     */
    @Serializable
    data class Input(
        val nif: String,
        val passwordMobilitat: String,
        val identificador: String,
        @Serializable(with = CompactLocalDateSerializer::class)
        val dataIdentificacio: LocalDate,
    )
}
