/*
 * Declares a GTR web-service operation as a singleton that pairs a fixed relative path and the
 * HTTP PUT method with a serializable Input request body and a GtrWsResult response type. Custom
 * serializers set the wire form of the two dates and of the sex, breed and aptitude values.
 */
package net.zalvitro.integrations.gtr.ws

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.GtrHttpMethod
import net.zalvitro.integrations.gtr.GtrOperation
import net.zalvitro.integrations.gtr.serializers.AptitudSerializer
import net.zalvitro.integrations.gtr.serializers.CompactLocalDateSerializer
import net.zalvitro.integrations.gtr.serializers.GenderSerializer
import net.zalvitro.integrations.gtr.serializers.RaceSerializer
import net.zalvitro.integrations.gtr.models.Aptitud
import net.zalvitro.integrations.gtr.models.CattleBreed
import net.zalvitro.integrations.gtr.models.GtrWsResult
import net.zalvitro.integrations.gtr.models.Sexe

/**
 * The type arguments tie callers to Input as the request and GtrWsResult as the response.
 */
object WSEnregistramentNaixement : GtrOperation<WSEnregistramentNaixement.Input, GtrWsResult> {
    override val path: String = "WSBovi/AppJava/Bovi/WSEnregistramentNaixement"
    override val method = GtrHttpMethod.PUT

    /**
     * Only dataIdentificacio is nullable, and no field has a default, so every argument must be
     * supplied when constructing Input.
     */
    @Serializable
    data class Input(
        val nif: String,
        val passwordMobilitat: String,
        val identificador: String,
        val identificadorMare: String,
        @Serializable(with = CompactLocalDateSerializer::class)
        val dataNaixement: LocalDate,
        @Serializable(with = CompactLocalDateSerializer::class)
        val dataIdentificacio: LocalDate?,
        @Serializable(with = GenderSerializer::class)
        val sexe: Sexe,
        @Serializable(with = RaceSerializer::class)
        val raca: CattleBreed,
        @Serializable(with = AptitudSerializer::class)
        val aptitud: Aptitud,

        )
}
