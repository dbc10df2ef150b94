package net.zalvitro.integrations.pigan

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import net.zalvitro.integrations.portal.PortalApi
import net.zalvitro.integrations.portal.PortalState
import net.zalvitro.stubs.ChromePortalApi
import net.zalvitro.stubs.PiganStandIn
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** PortalClient in the browser stand-in, on the PIGAN stand-in's pages. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PortalClientTest {
    private val standIn = PiganStandIn().start()
    private val browser = ChromePortalApi()
    private val states = mutableListOf<PortalState>()

    // The state is read at each browser call rather than collected, so no value can be missed.
    private val recording = object : PortalApi by browser {
        // Only fetch is wrapped, so the state is sampled once per script the client runs.
        override suspend fun fetch(script: String, timeout: Duration): String = browser.fetch(script, timeout).also { record() }
    }
    private val client = PortalClient(recording, PortalConfig(standIn.url), retryTimeout = 20.seconds)

    private fun record() {
        // Consecutive repeats are dropped, so each state change appears once.
        client.state.value.let { if (states.lastOrNull() != it) states += it }
    }

    @AfterAll
    fun close() {
        browser.close()
        standIn.stop()
    }

    @Test
    fun aSessionPassesTheWelcomePageLogsInAndHandsOnTheExploitations() = runBlocking {
        // The shared list is emptied before this session's trail starts.
        states.clear()
        record()
        val exploitations = client.withSession("ganadera", "clave") { _, list -> record(); list }
        record()

        // Exploitations are numbered by their position in the left frame's list, starting at 0.
        assertEquals(listOf(Exploitation(0, "ES150010000001"), Exploitation(1, "ES150010000002")), exploitations)
        assertEquals(listOf(PortalState.IDLE, PortalState.LOGGING_IN, PortalState.WORKING, PortalState.IDLE), states)
    }

    @Test
    fun aWrongPasswordGivesWrongCredentials() = runBlocking<Unit> {
        assertFailsWith<PiganException.WrongCredentials> { client.withSession("ganadera", "mala") { _, _ -> } }
    }

    @Test
    fun theSelectedExploitationsBookAndUnusedTags() = runBlocking<Unit> {
        client.withSession("ganadera", "clave") { session, list ->
            session.selectExploitation(list[0])
            assertEquals(
                "crotal;sexo;nacimiento\nES051500000001;H;2021-03-04\nES051500000002;M;2022-05-06\n",
                session.downloadBook(ReportKind.ANIMALS).decodeToString(),
            )
            assertEquals(listOf("ES051500000003", "ES051500000004"), session.listUnusedEarTags())

            // Five unused tags, of which the page shows four.
            session.selectExploitation(list[1])
            // The page states five unused tags but shows four, so the client must refuse the list
            // rather than return the four.
            assertFailsWith<PiganException.UnexpectedPage> { session.listUnusedEarTags() }
        }
    }
}
