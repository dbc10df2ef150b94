/*
 * Defines one remote operation that pairs a PUT target path with a serializable request and
 * response shape. Input bundles credentials, transport and driver details and a list of
 * Identificador entries.
 */
package net.zalvitro.integrations.gtr.ws

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import kotlin.time.Instant
import net.zalvitro.integrations.gtr.GtrHttpMethod
import net.zalvitro.integrations.gtr.GtrOperation
import net.zalvitro.integrations.gtr.models.Especie
import net.zalvitro.integrations.gtr.models.EstatArribada
import net.zalvitro.integrations.gtr.models.GtrWsResponse
import net.zalvitro.integrations.gtr.models.GtrWsResultError
import net.zalvitro.integrations.gtr.models.TransportType
import net.zalvitro.integrations.gtr.serializers.CompactInstantSerializer
import net.zalvitro.integrations.gtr.serializers.CompactLocalDateSerializer
import net.zalvitro.integrations.gtr.serializers.EspecieSerializer
import net.zalvitro.integrations.gtr.serializers.EstatArribadaSerializer
import net.zalvitro.integrations.gtr.serializers.TransportSerializer

/**
 * As an object, it holds no per-call state, and its type parameters fix Input as the request and
 * Output as the result.
 */
object WSConfirmacioMoviment : GtrOperation<WSConfirmacioMoviment.Input, WSConfirmacioMoviment.Output> {
  override val path: String = "WSBoviGuies/AppJava/movs/WSConfirmacioMoviment"
  override val method = GtrHttpMethod.PUT

  /**
   * Model-typed and time fields name their own serializers, so their wire form comes from those
   * serializers rather than the default encoding.
   */
  @Serializable
  data class Input(
    val nif: String,
    val passwordMobilitat: String,
    @Serializable(EspecieSerializer::class)
    val especie: Especie,
    val codiRemo: String,

    @Serializable(CompactInstantSerializer::class)
    val dataArribada: Instant,
    val codiAtes: String,
    val nomTransportista: String,
    @Serializable(TransportSerializer::class)
    val mitjaTransport: TransportType,
    val matricula: String,
    val nifConductor: String,
    val nomConductor: String,

    val identificadors: List<Identificador>,
  ) {
    /**
     * Only the last three fields are nullable, so identificador and estatArribada must be set for
     * every entry.
     */
    @Serializable
    data class Identificador(
      val identificador: String,

      @Serializable(EstatArribadaSerializer::class)
      val estatArribada: EstatArribada,
      @Serializable(CompactLocalDateSerializer::class)
      val dataSacrMort: LocalDate?,
      val pesCanal: String?,
      val classCanal: String?,
    )
  }

  /**
   * Every field is nullable, so null values still decode, and errors meets the GtrWsResponse
   * contract.
   */
  @Serializable
  data class Output(
    val codiRemo: String?,

    val descripcio: String?,
    override val errors: List<GtrWsResultError>?,
  ) : GtrWsResponse
}
