/*
 * Turns the suspending operations of one GTR web service client into ordinary blocking calls. Each
 * method hands its input to a single client call inside runBlocking and returns that call's
 * result, which may be null. The calling thread waits until the request finishes. Every method
 * uses the same client, which is built when the service is constructed.
 */
package net.zalvitro.integrations.gtr.service

import io.ktor.client.engine.HttpClientEngineFactory

import kotlinx.coroutines.runBlocking

import net.zalvitro.integrations.gtr.create
import net.zalvitro.integrations.gtr.GtrWsClient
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
 * Blocking wrapper around the suspending calls of [GtrWsClient].
 */
class GtrService(val url: String, val httpClientEngine: HttpClientEngineFactory<*>) {

    /**
     * Built once from the url and engine factory at construction time, then reused by every
     * method.
     */
    val client = GtrWsClient(create(url, httpClientEngine))

    /**
     * runBlocking returns the lambda's last value, so the client's nullable result comes back to
     * the caller unchanged.
     */
    fun registerBirth(input: WSEnregistramentNaixement.Input): GtrWsResult? = runBlocking {
        client.registerBirth(input)
    }

    fun queryAnimals(input: WSConsultaAnimals.Input): WSConsultaAnimals.Output? = runBlocking {
        client.queryAnimals(input)
    }

    fun registerDeath(input: WSEnregistramentMort.Input): GtrWsResult? = runBlocking {
        client.registerDeath(input)
    }

    /**
     * Delegates to the client's sendAltaGuia.
     */
    fun registerGuide(input: WSAltaGuia.Input): WSAltaGuia.Output? = runBlocking {
        client.sendAltaGuia(input)
    }

    fun getAvailableIdentifiers(input: WSIdentificadorsDisponibles.Input): WSIdentificadorsDisponibles.Output? = runBlocking {
        client.getAvailableIdentifiers(input)
    }

    fun modifyMobilityGuide(input: WSModificarGuiaMobilitat.Input): WSModificarGuiaMobilitat.Output? = runBlocking {
        client.modifyGuiaMobilitat(input)
    }

    fun queryMovementConfirmation(input: WSConsultaConfirmacioMoviment.Input): WSConsultaConfirmacioMoviment.Output? = runBlocking {
        client.queryConfirmacioMoviment(input)
    }

    fun confirmMovement(input: WSConfirmacioMoviment.Input): WSConfirmacioMoviment.Output? = runBlocking {
        client.confirmMoviment(input)
    }

    /**
     * Delegates to the client's getGuiaMobilitat.
     */
    fun requestMobilityGuide(input: WSGuiaMobilitat.Input): WSGuiaMobilitat.Output? = runBlocking {
        client.getGuiaMobilitat(input)
    }

    /**
     * Like registerBirth, registerDeath and modifyAnimal, this returns the shared GtrWsResult type
     * rather than an operation-specific Output.
     */
    fun modifyAnimalIdentificationDate(input: WSModificacioDataIdentificacioAnimal.Input): GtrWsResult? =
        runBlocking {
            client.modifyIdentificationDate(input)
        }

    /**
     * Blocks in the same way as the other methods, for as long as the client call takes to return.
     */
    fun modifyAnimal(input: WSModificacioAnimal.Input): GtrWsResult? = runBlocking {
        client.modifyAnimal(input)
    }
}
