/*
 * Checks the GTR rules that need no network: identity-number checks, breed lookups, decoding of
 * coded enums and the mapping of answer errors. Each passing case is paired with one that differs
 * in a single character or code.
 */
package net.zalvitro.integrations.gtr

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import net.zalvitro.integrations.gtr.errors.ErrorPolicy
import net.zalvitro.integrations.gtr.errors.GtrException
import net.zalvitro.integrations.gtr.models.Aptitud
import net.zalvitro.integrations.gtr.models.CattleBreed
import net.zalvitro.integrations.gtr.models.ElectronicIdType
import net.zalvitro.integrations.gtr.models.GtrErrorCode
import net.zalvitro.integrations.gtr.models.GtrWsResult
import net.zalvitro.integrations.gtr.models.GtrWsResultError
import net.zalvitro.integrations.gtr.models.resolve
import net.zalvitro.integrations.gtr.validation.IdValidator

class GtrRulesTest {
    @Test
    fun idValidatorChecksDniNieAndEachCifControlKind() {
        // A DNI passes only when its last letter is the control letter for its eight digits, so
        // changing Z to A breaks it.
        assertTrue(IdValidator.isValid("12345678Z"))
        assertFalse(IdValidator.isValid("12345678A"))
        // A NIE that starts with X is checked the same way, against its own control letter.
        assertTrue(IdValidator.isValid("X1234567L"))
        assertFalse(IdValidator.isValid("X1234567A"))
        // 1234567 gives control 4, letter D: A takes the digit, P the letter, C either.
        assertTrue(IdValidator.isValidCif("A12345674"))
        assertFalse(IdValidator.isValidCif("A1234567D"))
        assertTrue(IdValidator.isValidCif("P1234567D"))
        assertFalse(IdValidator.isValidCif("P12345674"))
        assertTrue(IdValidator.isValidCif("C12345674") && IdValidator.isValidCif("C1234567D"))
        assertFalse(IdValidator.isValidCif("C12345675"))
    }

    @Test
    fun cattleBreedLooksUpCodesAndCategories() {
        assertEquals(CattleBreed.ABONDANCE, CattleBreed.findBreed("0201"))
        // Breed codes are matched as four-character strings, so 201 without its leading zero finds
        // nothing.
        assertNull(CattleBreed.findBreed("201"))
        // requireBreed throws GtrException for a code that no breed carries.
        assertFailsWith<GtrException> { CattleBreed.requireBreed("1172") }
        assertEquals(Aptitud.MEAT, CattleBreed.ABONDANCE.getCategory())
        assertNull(CattleBreed.CONJUNTO_MESTIZO.getCategory())
        assertEquals("Asturiana de la muntanya", CattleBreed.requireBreed("1103").catalanName)
        assertEquals("Asturiana de les valls", CattleBreed.requireBreed("1125").catalanName)
    }

    @Test
    fun aCodedSerializerRefusesAnUnknownCode() {
        // Decoding a code that no ElectronicIdType carries throws instead of falling back to a
        // default.
        assertFailsWith<UnsupportedOperationException> { Json.decodeFromString<ElectronicIdType>("\"05\"") }
    }

    @Test
    fun resolveAndToDomainError() {
        val failed = GtrWsResult("2", "no", listOf(GtrWsResultError("2", "Identificador no disponible")))
        // Null errors count as ok, so resolve takes the first lambda. With errors present, it
        // hands them to the second lambda.
        assertEquals("ok", resolve(GtrWsResult("0", "OK", null), { "ok" }, { "failed" }))
        assertEquals(failed.errors, resolve(failed, { emptyList() }, { it }))
        // Codi 2 is one of the known validation errors and maps to Recoverable with
        // IDENTIFIER_NOT_VALID. Codi 17 is not, so it gives null.
        assertEquals(ErrorPolicy.Recoverable(GtrErrorCode.IDENTIFIER_NOT_VALID), failed.errors!!.single().toDomainError())
        assertNull(GtrWsResultError("17", "Explotació no vinculada").toDomainError())
    }
}
