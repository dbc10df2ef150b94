package net.zalvitro.integrations.core

/**
 * Arguments are positional, so their order must follow the SirAnimalWithRace constructor exactly.
 */
public fun SirAnimal.withRace(raceId: String?): SirAnimalWithRace =
  SirAnimalWithRace(
    code, electronicCode, birthDate, gender, raceId, motherCode, birthFarmCode, birthCountry,
    exitDate,
  )
