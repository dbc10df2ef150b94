package net.zalvitro.integrations.ovznet

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import net.zalvitro.integrations.portal.PortalApi
import net.zalvitro.integrations.portal.PortalState
import net.zalvitro.stubs.ChromePortalApi
import net.zalvitro.stubs.OvzNetStandIn
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** OvzNetPortal in the browser stand-in, on the OvzNet stand-in's pages. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OvzNetPortalTest {
    /**
     * Started when the single test instance is built, and stopped only in close.
     */
    private val standIn = OvzNetStandIn().start()
    private val browser = ChromePortalApi()
    private val states = mutableListOf<PortalState>()

    // The state is read at each browser call rather than collected, so no value can be missed.
    private val recording = object : PortalApi by browser {
        // Only fetch is wrapped; every other PortalApi member goes straight to browser.
        override suspend fun fetch(script: String, timeout: Duration): String = browser.fetch(script, timeout).also { record() }
    }
    private val portal = OvzNetPortal(recording, PortalConfig(standIn.url), timeout = 20.seconds)

    private fun record() {
        // Consecutive repeats are dropped, so IDLE, LOGGING_IN, LOGGING_IN, WORKING is stored as
        // IDLE, LOGGING_IN, WORKING.
        portal.state.value.let { if (states.lastOrNull() != it) states += it }
    }

    @AfterAll
    fun close() {
        browser.close()
        standIn.stop()
    }

    @Test
    fun aSessionLogsInHandsOnTheExploitationsAndLeavesAfter() = runBlocking {
        // All tests share states, so it is emptied before this session's trail starts.
        states.clear()
        record()
        // The record inside the block captures the state while the session is open.
        val exploitations = portal.runSession("ganadero", "clave") { _, list -> record(); list }
        record()

        assertEquals(listOf(Exploitation("101", "ES370010000101"), Exploitation("102", "ES370010000102")), exploitations)
        assertEquals(listOf(PortalState.IDLE, PortalState.LOGGING_IN, PortalState.WORKING, PortalState.IDLE), states)
        // Had the session stayed open, the start page would ask to confirm the exit.
        assertEquals(PortalPage.LOGIN_FORM, portal.detectPage())
    }

    @Test
    fun aWrongPasswordGivesWrongCredentials() = runBlocking<Unit> {
        assertFailsWith<OvzNetError.WrongCredentialsError> { portal.runSession("ganadero", "mala") { _, _ -> } }
    }

    @Test
    fun theSelectedExploitationsAnimalsAndEarTags() = runBlocking<Unit> {
        portal.runSession("ganadero", "clave") { session, list ->
            val second = list[1]
            session.selectExploitation(second)
            val xml = session.downloadAnimalsXml().decodeToString()
            // After the second exploitation is selected, the animals XML must name that
            // exploitation's one animal and nothing else.
            assertContentEquals(listOf("ES031234500201"), Regex("crotal=\"(\\w+)\"").findAll(xml).map { it.groupValues[1] }.toList())

            session.selectExploitation(list[0])
            assertEquals(
                listOf(EarTag("ES031234500101", "2024-02-01"), EarTag("ES031234500102", "2024-02-01")),
                session.listEarTags(list[0]),
            )
            // An exploitation the selector does not list must fail with ExploitationNotFoundError.
            assertFailsWith<OvzNetError.ExploitationNotFoundError> { session.selectExploitation(Exploitation("999", "ES370010000999")) }
        }
    }
}
