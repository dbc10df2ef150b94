/*
 * Builds a serializable copy of a SirAnimal that also carries a race id, through an extension
 * function.
 */
package net.zalvitro.integrations.core

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import net.zalvitro.models.enums.Gender

/**
 * Only code and gender must be non-null; every other property accepts null.
 */
@Serializable
data class SirAnimalWithRace(
    val code: String,
    val electronicCode: String?,
    val birthDate: LocalDate?,
    val gender: Gender,
    val raceId: String?,
    val motherCode: String?,
    val birthFarmCode: String?,
    val birthCountry: String?,
    val exitDate: LocalDate?
)

/**
 * Arguments are positional, so their order must match the constructor's: raceId goes between
 * gender and motherCode. Swapping two String fields would still compile.
 */
public fun SirAnimal.withRace(raceId: String?): SirAnimalWithRace =
  SirAnimalWithRace(
    code, electronicCode, birthDate, gender, raceId, motherCode, birthFarmCode, birthCountry,
    exitDate,
  )
