/*
 * Runs JcylPortal in a ChromePortalApi against the pages JcylStandIn serves, through full
 * sessions. It covers login with the right and a wrong password, then selecting a CEA, downloading
 * its animals and reading distributed codes. Each test opens and ends its own session with
 * runSession.
 */
package net.zalvitro.integrations.jcyl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import net.zalvitro.stubs.ChromePortalApi
import net.zalvitro.stubs.JcylStandIn
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** JcylPortal in the browser stand-in, on the JCyL stand-in's pages. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JcylPortalTest {
    /**
     * With one instance per class, the server and browser start once and are shared by every test,
     * so close stops them after the last one.
     */
    private val standIn = JcylStandIn().start()
    private val browser = ChromePortalApi()
    /**
     * The timeout is cut from the 60 seconds default, so a page that never shows up fails a test
     * sooner.
     */
    private val portal = JcylPortal(browser, standIn.url, timeout = 20.seconds)

    @AfterAll
    fun close() {
        browser.close()
        standIn.stop()
    }

    @Test
    fun aSessionListsTheUsersCeas() = runBlocking {
        val ceas = portal.runSession("clave") { _, list -> list }
        assertEquals(listOf(JcylExploitation("4711", "ES240010000001", "BOVINO"), JcylExploitation("4712", "ES240010000002", "OVINO")), ceas)
    }

    @Test
    fun aWrongPasswordGivesThePortalsError() = runBlocking {
        // The message is the error text the login form shows after the password is submitted.
        val error = assertFailsWith<JcylPortalException.WrongCredentials> { portal.runSession("mala") { _, _ -> } }
        assertEquals("La contraseña no es correcta", error.message)
    }

    @Test
    fun theSelectedCeasAnimalsAndDistributedCodes() = runBlocking<Unit> {
        portal.runSession("clave") { session, ceas ->
            session.selectExploitation(ceas[0])
            // The CEA must be selected first, because the download and code queries work on the
            // selected CEA.
            assertEquals(
                "crotal;sexo;nacimiento\nES010000000001;H;2021-03-04\nES010000000002;M;2022-05-06\n",
                session.downloadAnimals().decodeToString(),
            )
            assertEquals(
                listOf(
                    JcylDistributedCode(EarTagType.ELECTRONIC_EAR_TAG, "ES0100", "ES0149", 50, "01/02/2024"),
                    JcylDistributedCode(EarTagType.ELECTRONIC_EAR_TAG, "ES0200", "ES0209", 10, "03/04/2025"),
                ),
                session.listDistributedCodes(EarTagType.ELECTRONIC_EAR_TAG),
            )
            // A type with no distributed ranges gives an empty list, not an error.
            assertEquals(emptyList(), session.listDistributedCodes(EarTagType.VISUAL_EAR_TAG))
        }
    }
}
