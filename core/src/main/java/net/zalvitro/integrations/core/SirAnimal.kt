/*
 * Holds one animal's record for kotlinx serialization; only code and gender are required, and
 * every other field may be null.
 */
package net.zalvitro.integrations.core

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import net.zalvitro.models.enums.Gender

/**
 * kotlinx.serialization builds the serializer from these properties, so SirRace must also be
 * serializable.
 */
@Serializable
data class SirAnimal(
    val code: String,

    val electronicCode: String?,

    val birthDate: LocalDate?,

    val gender: Gender,

    val race: SirRace?,

    val motherCode: String?,

    val birthFarmCode: String?,

    val birthCountry: String?,

    val exitDate: LocalDate?,
)
