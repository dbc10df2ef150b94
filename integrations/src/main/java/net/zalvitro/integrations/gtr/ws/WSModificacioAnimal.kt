/*
 * Describes one GTR web-service call as a GtrOperation that takes Input and yields GtrWsResult,
 * using PUT on a fixed endpoint path. Input carries credentials, an animal identifier and a sex.
 */
package net.zalvitro.integrations.gtr.ws

import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.GtrHttpMethod
import net.zalvitro.integrations.gtr.GtrOperation
import net.zalvitro.integrations.gtr.models.GtrWsResult
import net.zalvitro.integrations.gtr.models.Sexe
import net.zalvitro.integrations.gtr.serializers.GenderSerializer

object WSModificacioAnimal : GtrOperation<WSModificacioAnimal.Input, GtrWsResult> {
    private const val endpoint = "WSBovi/AppJava/Bovi/WSModificacioAnimal"
    override val method = GtrHttpMethod.PUT

    override val path: String
        get() = endpoint
    /**
     * Exposes method under a second name, so both give PUT.
     */
    val httpMethod: GtrHttpMethod
        get() = method

    /**
     * sexe is encoded through GenderSerializer rather than the default serializer for Sexe.
     */
    @Serializable
    data class Input(
        val nif: String,
        val passwordMobilitat: String,
        val identificador: String,
        @Serializable(with = GenderSerializer::class)
        val sexe: Sexe,
    )
}
