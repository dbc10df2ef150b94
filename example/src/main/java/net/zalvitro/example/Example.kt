/*
 * Runs the GTR operations through the blocking GtrService. It lists a farm's animals and errors,
 * then takes the first free identifier and the first female as mother. It registers a birth only
 * when both exist. Any call can give null, so each result is read with safe calls.
 */
package net.zalvitro.example

import io.ktor.client.engine.cio.CIO
import kotlinx.datetime.LocalDate
import net.zalvitro.integrations.gtr.models.Aptitud
import net.zalvitro.integrations.gtr.models.CattleBreed
import net.zalvitro.integrations.gtr.models.Sexe
import net.zalvitro.integrations.gtr.service.GtrService
import net.zalvitro.integrations.gtr.ws.WSConsultaAnimals
import net.zalvitro.integrations.gtr.ws.WSEnregistramentNaixement
import net.zalvitro.integrations.gtr.ws.WSIdentificadorsDisponibles

/**
 * Queries a farm's animals on the GTR at the URL given first on the command line, registers a birth on
 * one of its free identifiers, and prints both results. The farm, nif and password may follow.
 */
fun main(args: Array<String>) {
    // Missing arguments fall back by position, so a farm can only be given along with the URL
    // before it.
    val url = args.getOrElse(0) { "http://localhost:8089/" }
    val farm = args.getOrElse(1) { "ES080010000001" }
    val nif = args.getOrElse(2) { "12345678Z" }
    val password = args.getOrElse(3) { "secret" }
    val gtr = GtrService(url, CIO)

    val animals = gtr.queryAnimals(WSConsultaAnimals.Input(nif, password, explotacio = farm))
    println("Animals of $farm:")
    animals?.identificadors?.forEach { println("  ${it.identificador} ${it.sexe} born ${it.dataNaixement} of ${it.identificadorMare}") }
    animals?.errors?.forEach { println("  error ${it.codi}: ${it.descripcio}") }

    // Only the first free identifier is tried, and its code becomes the calf's identifier.
    val free = gtr.getAvailableIdentifiers(WSIdentificadorsDisponibles.Input(nif, password, farm))?.identificadors?.firstOrNull()
    val mother = animals?.identificadors?.firstOrNull { it.sexe == Sexe.Female }
    if (free == null || mother == null) {
        println("No free identifier or no mother to register a birth on")
        return
    }
    // The calf reuses the mother's breed from the animal query, so no breed lookup is needed.
    val birth = WSEnregistramentNaixement.Input(
        nif, password, free.code, mother.identificador, LocalDate(2026, 12, 1), null, Sexe.Female, mother.raza, Aptitud.MILK,
    )
    val result = gtr.registerBirth(birth)
    // A null result from a failed call also takes the refused branch and prints null as its
    // errors.
    println("Birth of ${free.code}: " + if (result?.isOk() == true) "registered" else "refused ${result?.errors}")
}
