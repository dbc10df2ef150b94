/*
 * Describes one remote lookup as a GET operation at a fixed path, pairing a serializable request
 * type with a serializable response type. Input carries credentials, a link type and an explotacio
 * code. Output returns either a list of Identificador records or codi, descripcio and errors
 * values. Custom serializers convert dates, sex, race, link type and electronic ID type between
 * their wire form and the model enums.
 */
package net.zalvitro.integrations.gtr.ws

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.GtrHttpMethod
import net.zalvitro.integrations.gtr.GtrOperation
import net.zalvitro.integrations.gtr.serializers.CompactLocalDateSerializer
import net.zalvitro.integrations.gtr.serializers.ElectronicIdTypeSerializer
import net.zalvitro.integrations.gtr.serializers.GenderSerializer
import net.zalvitro.integrations.gtr.serializers.LinkTypeSerializer
import net.zalvitro.integrations.gtr.serializers.RaceSerializer
import net.zalvitro.integrations.gtr.models.CattleBreed
import net.zalvitro.integrations.gtr.models.ElectronicIdType
import net.zalvitro.integrations.gtr.models.GtrWsResponse
import net.zalvitro.integrations.gtr.models.GtrWsResultError
import net.zalvitro.integrations.gtr.models.OwnershipType
import net.zalvitro.integrations.gtr.models.Sexe

object WSConsultaAnimals : GtrOperation<WSConsultaAnimals.Input, WSConsultaAnimals.Output> {
    /**
     * The path has no leading slash.
     */
    override val path = "WSEnregistramentIDT/AppJava/WSConsultaAnimals"
    override val method: GtrHttpMethod = GtrHttpMethod.GET

    /**
     * Callers may omit tipusVinculacio because it defaults to TITULARITAT; LinkTypeSerializer
     * decides how it is written.
     */
    @Serializable
    data class Input(
        val nif: String,
        val password: String,
        @Serializable(with = LinkTypeSerializer::class)
        val tipusVinculacio: OwnershipType = OwnershipType.TITULARITAT,
        val explotacio: String
    )

    /**
     * Every field is nullable, so a response that carries only errors, or only codi and
     * descripcio, still decodes.
     */
    @Serializable
    data class Output(
        val identificadors: List<Identificador>?,
        val codi: String?,
        val descripcio: String?,
        override val errors: List<GtrWsResultError>?
    ) : GtrWsResponse {
        /**
         * Fields without defaults are required, so a record missing one of them, such as
         * dataNaixement, fails decoding. explotacioUbicacio and remoEntrada default to null, so
         * they may be absent.
         */
        @Serializable
        data class Identificador(
            val identificador: String,
            val identificadorElectronic: String?,
            @Serializable(with = ElectronicIdTypeSerializer::class)
            val tipusIdentificadorElectronic: ElectronicIdType?,
            @Serializable(with = CompactLocalDateSerializer::class)
            val dataNaixement: LocalDate,
            @Serializable(with = GenderSerializer::class)
            val sexe: Sexe,
            @Serializable(with = RaceSerializer::class)
            val raza: CattleBreed,
            val identificadorMare: String,
            val explotacioNaixement: String,
            val paisNaixement: String,
            val explotacioUbicacio: String? = null,
            val remoEntrada: String? = null
        )
    }
}
