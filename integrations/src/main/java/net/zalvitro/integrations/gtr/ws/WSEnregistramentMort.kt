package net.zalvitro.integrations.gtr.ws

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.GtrHttpMethod
import net.zalvitro.integrations.gtr.GtrOperation
import net.zalvitro.integrations.gtr.models.GtrWsResult
import net.zalvitro.integrations.gtr.serializers.CompactLocalDateSerializer

/**
 * Registers an animal's death; the answer is decoded as a GtrWsResult.
 */
object WSEnregistramentMort : GtrOperation<WSEnregistramentMort.Input, GtrWsResult> {
    /**
     * This path has the same WSBovi/AppJava/Bovi root as the birth, modification and
     * available-identifier calls.
     */
    override val path: String = "WSBovi/AppJava/Bovi/WSEnregistramentMort"
    /**
     * dataMort is a LocalDate with no time part, unlike the Instant dates of the movement calls.
     */
    override val method = GtrHttpMethod.PUT

    /** The animal and its date of death, sent as the body with the compact date. */
    @Serializable
    data class Input(
        val nif: String,
        val passwordMobilitat: String,
        val identificador: String,
        @Serializable(with = CompactLocalDateSerializer::class)
        val dataMort: LocalDate,
    )
}
