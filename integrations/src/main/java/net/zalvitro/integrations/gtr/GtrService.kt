/*
 * Declares one suspend call per registry web service, each taking the Input nested in one WS
 * class. Identification-date changes and animal modification also return GtrWsResult. The other
 * seven calls return the Output nested in their own WS class. Every return type is nullable, so
 * callers must handle null from any call.
 */
package net.zalvitro.integrations.gtr

import net.zalvitro.integrations.gtr.models.GtrWsResult
import net.zalvitro.integrations.gtr.ws.WSAltaGuia
import net.zalvitro.integrations.gtr.ws.WSConfirmacioMoviment
import net.zalvitro.integrations.gtr.ws.WSConsultaAnimals
import net.zalvitro.integrations.gtr.ws.WSConsultaConfirmacioMoviment
import net.zalvitro.integrations.gtr.ws.WSEnregistramentMort
import net.zalvitro.integrations.gtr.ws.WSEnregistramentNaixement
import net.zalvitro.integrations.gtr.ws.WSGuiaMobilitat
import net.zalvitro.integrations.gtr.ws.WSIdentificadorsDisponibles
import net.zalvitro.integrations.gtr.ws.WSModificacioAnimal
import net.zalvitro.integrations.gtr.ws.WSModificacioDataIdentificacioAnimal
import net.zalvitro.integrations.gtr.ws.WSModificarGuiaMobilitat

/**
 * Every method is suspend, so it must be called from a coroutine or another suspend function.
 */
interface GtrService {

    /**
     * Birth and death registration share GtrWsResult rather than a per-call Output type, so both
     * are read through the same result model.
     */
    suspend fun registerBirth(input: WSEnregistramentNaixement.Input): GtrWsResult?
    suspend fun registerDeath(input: WSEnregistramentMort.Input): GtrWsResult?

    suspend fun sendAltaGuia(input: WSAltaGuia.Input): WSAltaGuia.Output?
    suspend fun getAvailableIdentifiers(input: WSIdentificadorsDisponibles.Input): WSIdentificadorsDisponibles.Output?
    suspend fun modifyGuiaMobilitat(input: WSModificarGuiaMobilitat.Input): WSModificarGuiaMobilitat.Output?
    suspend fun queryConfirmacioMoviment(input: WSConsultaConfirmacioMoviment.Input): WSConsultaConfirmacioMoviment.Output?
    suspend fun confirmMoviment(input: WSConfirmacioMoviment.Input): WSConfirmacioMoviment.Output?
    suspend fun getGuiaMobilitat(input: WSGuiaMobilitat.Input): WSGuiaMobilitat.Output?
    suspend fun modifyIdentificationDate(input: WSModificacioDataIdentificacioAnimal.Input): GtrWsResult?
    suspend fun modifyAnimal(input: WSModificacioAnimal.Input): GtrWsResult?
    suspend fun queryAnimals(input: WSConsultaAnimals.Input): WSConsultaAnimals.Output?
}
