/*
 * Tests PortalMonitor against a fake browser whose flows replay their last value, so a value
 * emitted before watchPortal subscribes is still seen. The tests cover each watchPortal outcome:
 * the block's result, an untrusted certificate, an unreachable portal, and a failed load before
 * any page loaded. They also check that retryUntil retries and times out, that reportFailure
 * reports and then falls silent once cancelled, and how codeOf maps errors to codes.
 */
package net.zalvitro.integrations.portal

import co.touchlab.kermit.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest

class PortalMonitorTest {
    /** The app's browser, as a test double: scripts answer from [pages]. */
    private class FakeApi : PortalApi {
        /**
         * Keyed by the exact script string, so a test must store the script the monitor will run;
         * getValue throws for any other script.
         */
        val pages = mutableMapOf<String, String>()
        /**
         * replay = 1 keeps the last emission for a later subscriber; the tests clear it with
         * resetReplayCache between cases.
         */
        override val states = MutableSharedFlow<String>(replay = 1)
        override val unreachable = MutableSharedFlow<String>(replay = 1)
        override val certificates = MutableSharedFlow<UntrustedCertificate>(replay = 1)
        val failedLoads = MutableSharedFlow<Unit>(replay = 1)
        override suspend fun fetch(script: String, timeout: Duration) = pages.getValue(script)
        /**
         * Opening a page emits its URL on states, as a real page load would.
         */
        override suspend fun open(url: String) { states.emit(url) }
        /**
         * Returns as soon as failedLoads holds a value, at once if one was emitted earlier.
         */
        override suspend fun awaitRecovery() = failedLoads.first()
    }

    private val scripts = PortalScriptBuilder("test")
    private val api = FakeApi()
    private val monitor = PortalMonitor(api, scripts, Logger.withTag("test"), 10.milliseconds, 1.seconds)
    private val trusting = CertificateAcceptor { true }

    /**
     * Serves as both error factory in the tests; its message is the string the factory receives,
     * such as "DNS" from unreachable.
     */
    private class Unreachable(host: String) : Exception(host)

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun watchPortalFailsOnUnreachableAndUntrustedAndReturnsTheBlockOtherwise() = runTest {
        /**
         * With nothing emitted on any flow, watchPortal returns the block's own value.
         */
        assertEquals(7, monitor.watchPortal("host", trusting, ::Unreachable, ::Unreachable) { 7 })

        api.certificates.emit(UntrustedCertificate("host", "Some CA"))
        val cert = assertFailsWith<PortalCertificateUntrustedException> {
            monitor.watchPortal("host", trusting, ::Unreachable, ::Unreachable) { awaitCancellation() }
        }
        assertEquals("Some CA", cert.authority)

        /**
         * Clears the certificate, so the next case can fail only through the unreachable reason.
         */
        api.certificates.resetReplayCache()
        api.unreachable.emit("DNS")
        val down = assertFailsWith<Unreachable> {
            monitor.watchPortal("host", trusting, ::Unreachable, { IllegalStateException(it) }) { awaitCancellation() }
        }
        /**
         * The reason emitted on unreachable reaches the first factory unchanged.
         */
        assertEquals("DNS", down.message)
    }

    @Test
    fun watchPortalWithTheDefaultAcceptorFailsOnlyWhenThePageNeverLoaded() = runTest {
        val rejecting = CertificateAcceptor.getDefaultAcceptor()
        api.failedLoads.emit(Unit)
        // A failed load before any page loaded fails with the second factory's error.
        assertFailsWith<IllegalStateException> {
            monitor.watchPortal("host", rejecting, ::Unreachable, { IllegalStateException(it) }) { awaitCancellation() }
        }

        api.failedLoads.resetReplayCache()
        // The check runs before the page loads; a load that fails afterwards leaves the loaded page standing.
        assertEquals(7, monitor.watchPortal("host", rejecting, ::Unreachable, ::Unreachable) {
            delay(1)
            api.open("https://host/home")
            delay(1)
            api.failedLoads.emit(Unit)
            delay(1)
            7
        })
    }

    @Test
    fun retryUntilRetriesUntilDoneAndGivesNullAfterItsTimeout() = runTest {
        var calls = 0
        // block runs three times (calls 1, 2, 3), and the first value for which done holds, 3, is
        // returned.
        assertEquals(3, monitor.retryUntil("counting", block = { ++calls }, done = { it >= 3 }))
        // done never holds, so once its 100 ms pass, retryUntil gives null.
        assertNull(monitor.retryUntil("waiting", 100.milliseconds, block = { "no" }, done = { it == "yes" }))
    }

    @Test
    fun reportFailureHandsOnTheTrailPageAndOutlineAndNothingOnceCancelled() = runTest {
        api.pages[scripts.pageOutline] = "[outline]"
        val failures = mutableListOf<PortalFailure>()
        val error = PortalCancelledException()
        // restart puts the start URL on the trail first.
        monitor.restart("https://portal/start")
        monitor.reportFailure(error, "portal", { "HOME" }, failures::add)

        val failure = failures.single()
        assertEquals(error, failure.error)
        assertEquals("HOME", failure.page)
        assertEquals("[outline]", failure.pageOutline)
        assertTrue(failure.trail.first().endsWith("https://portal/start"))
        // The trail's last line names the error by its code and its message.
        assertTrue(failure.trail.last().endsWith("failed: PortalOperationCancelled: ${error.message}"))

        // Inside a cancelled coroutine reportFailure hands on nothing, so failures keeps its
        // single entry.
        launch {
            cancel()
            monitor.reportFailure(error, "portal", { "HOME" }, failures::add)
        }.join()
        assertEquals(1, failures.size)
    }

    @Test
    fun codeOfGivesThePortalErrorCodeOrOther() {
        assertEquals("PortalCertificateUntrusted", codeOf(PortalCertificateUntrustedException("h", "a")))
        // An error outside the portal's own types maps to "other".
        assertEquals("other", codeOf(IllegalStateException()))
    }
}
