/*
 * Checks that SirAnimal.withRace builds a SirAnimalWithRace that keeps every field in the same
 * order and puts the given race string where the SirRace was.
 */
package net.zalvitro.integrations.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.datetime.LocalDate
import net.zalvitro.models.enums.Gender

class SirAnimalTest {
    @Test
    fun withRaceKeepsEveryFieldInItsPlace() {
        val animal = SirAnimal(
            "ES01", "E01", LocalDate(2024, 1, 2), Gender.FEMALE, SirRace("Frisona", SirImplementation.GTR),
            "ES00", "F01", "ES", LocalDate(2025, 3, 4),
        )
        // Both sides use positional arguments, so a swapped pair of fields with the same type
        // would fail here.
        assertEquals(
            SirAnimalWithRace("ES01", "E01", LocalDate(2024, 1, 2), Gender.FEMALE, "1111", "ES00", "F01", "ES", LocalDate(2025, 3, 4)),
            animal.withRace("1111"),
        )
    }
}
