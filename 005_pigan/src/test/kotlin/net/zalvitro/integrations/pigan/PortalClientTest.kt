package net.zalvitro.integrations.pigan

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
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
    private val client = PortalClient(browser, PortalConfig(standIn.url), retryTimeout = 20.seconds)

    @AfterAll
    fun close() {
        browser.close()
        standIn.stop()
    }

    @Test
    fun aSessionPassesTheWelcomePageLogsInAndHandsOnTheExploitations() = runBlocking {
        val states = mutableListOf<PortalState>()
        val watcher = launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { client.state.toList(states) }
        val exploitations = client.withSession("ganadera", "clave") { _, list -> list }
        watcher.cancel()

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
            assertFailsWith<PiganException.UnexpectedPage> { session.listUnusedEarTags() }
        }
    }
}
