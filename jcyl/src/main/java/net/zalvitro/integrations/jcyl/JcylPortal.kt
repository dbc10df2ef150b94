package net.zalvitro.integrations.jcyl

import co.touchlab.kermit.Logger
import kotlin.io.encoding.Base64
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.zalvitro.integrations.portal.CertificateAcceptor
import net.zalvitro.integrations.portal.PortalApi
import net.zalvitro.integrations.portal.PortalFailure
import net.zalvitro.integrations.portal.PortalMonitor
import net.zalvitro.integrations.portal.PortalState
import net.zalvitro.integrations.portal.PortalStateSource

/**
 * Session scenario for the JCyL ayg portal, run in the [PortalApi] the app hands in.
 *
 * A mutex runs one session at a time; failures go to [onFailure] with the attempt's trail.
 *
 * @param baseUrl where the portal lives, the real portal by default
 */
class JcylPortal(
    private val browser: PortalApi,
    baseUrl: String = JcylPortalConfig.default.baseUrl,
    pollInterval: Duration = 500.milliseconds,
    private val timeout: Duration = 60.seconds,
    private val onFailure: (PortalFailure) -> Unit = {},
    private val acceptor: CertificateAcceptor = CertificateAcceptor.getDefaultAcceptor(),
) : PortalStateSource {
    private val config = JcylPortalConfig(baseUrl)
    private val logger = Logger.withTag("JcylPortal")
    private val mutex = Mutex()
    // The monitor polls every pollInterval up to timeout, and evaluate uses the same timeout.
    private val monitor = PortalMonitor(browser, PortalScripts.scriptBuilder, logger, pollInterval, timeout)

    private val mutableState = MutableStateFlow(PortalState.IDLE)
    override val state: StateFlow<PortalState> = mutableState.asStateFlow()

    /**
     * Runs a session: opens the portal, logs in with [password] and hands [block] the user's CEAs.
     * The session is logged out after [block], whatever its outcome.
     */
    suspend fun <T> runSession(
        password: String,
        block: suspend (JcylPortal, List<JcylExploitation>) -> T,
    ): T = mutex.withLock {
        // This runs inside the lock, so each attempt restarts the monitor before any other session
        // can.
        monitor.restart("session on ${config.host}")
        try {
            // Both unreachable cases map to Unreachable, built from the host.
            monitor.watchPortal(config.host, acceptor, JcylPortalException::Unreachable, JcylPortalException::Unreachable) {
                mutableState.value = PortalState.LOGGING_IN
                try {
                    val ceas = logIn(password)
                    mutableState.value = PortalState.WORKING
                    monitor.logLine("logged in: ${ceas.size} CEAs")
                    block(this, ceas)
                } catch (cause: Exception) {
                    // The catch runs before the finally, so the failure report reads the page
                    // before logOut moves away from it.
                    monitor.reportFailure(cause, config.host, { detectPage().name }, onFailure)
                    throw cause
                } finally {
                    // NonCancellable lets the logout run even when the session's coroutine was
                    // cancelled.
                    withContext(NonCancellable) { logOut() }
                }
            }
        } finally {
            // The state returns to IDLE even when watchPortal itself throws.
            mutableState.value = PortalState.IDLE
        }
    }

    /** Follows the portal's pages from its start to the user's CEAs. */
    private suspend fun logIn(password: String): List<JcylExploitation> {
        monitor.openPortal(config.portalUrl)
        var submitted = false
        // Each pass handles one page, so the conditions and login pages each use up a pass.
        repeat(MAX_PAGES) {
            // UNKNOWN is treated as still loading.
            val page = awaitPage("opening the portal") { it != PageState.UNKNOWN }
            when (page) {
                PageState.CERT_ERROR, PageState.CEA_LOCKED, PageState.NO_CEA -> throw JcylPortalException.Refused(page)
                // The block still runs, with an empty list.
                PageState.NO_EXPLOITATIONS -> return emptyList()
                PageState.EXPLOITATIONS -> return PortalParser.parseCeaList(browser.fetch(PortalScripts.scriptBuilder.getFrameHtml("main"), timeout))
                PageState.CONDITIONS -> {
                    if (evaluate(PortalScripts.acceptConditionsScript) != "CLICKED") throw JcylPortalException.UnexpectedPage(page.name, "accepting the conditions")
                    // This only waits for the page to leave the conditions screen. The next pass
                    // handles whatever page follows.
                    awaitPage("accepting the conditions") { it != PageState.CONDITIONS && it != PageState.UNKNOWN }
                }
                PageState.LOGIN_FORM -> {
                    // A login form after the submission is the portal's answer: read its error.
                    if (submitted) {
                        val form = Json.parseToJsonElement(evaluate(PortalScripts.loginFormScript)).jsonObject
                        // An empty error text is replaced by "login refused".
                        throw JcylPortalException.WrongCredentials(form.getValue("error").jsonPrimitive.content.ifEmpty { "login refused" })
                    }
                    // retryUntil gives null when time runs out, which becomes a Timeout.
                    monitor.retryUntil("awaiting the login form", block = { monitor.fetchPage(PortalScripts.loginFormReadyScript) }, done = { it == "true" })
                        ?: throw JcylPortalException.Timeout("awaiting the login form")
                    val sent = evaluate(PortalScripts.submitLoginScript(password))
                    monitor.logLine("login: $sent")
                    if (!sent.startsWith("SUBMITTED")) throw JcylPortalException.UnexpectedPage(page.name, "submitting the login")
                    submitted = true
                    // The submitted form is marked, so a form without the mark is the portal's answer.
                    monitor.retryUntil(
                        "logging in",
                        block = { monitor.fetchPage(PortalScripts.loginFormScript) },
                        done = { it != null && !it.contains("\"submitted\":true") },
                    ) ?: throw JcylPortalException.Timeout("logging in")
                }
                else -> throw JcylPortalException.UnexpectedPage(page.name, "opening the portal")
            }
        }
        // This is reached only after MAX_PAGES pages without reaching a result.
        throw JcylPortalException.Timeout("opening the portal")
    }

    /** Selects [cea] in the CEA table and waits for its home page. */
    suspend fun selectExploitation(cea: JcylExploitation) {
        val action = "selecting ${cea.code}"
        // The script must answer exactly "CLICKED". Anything else reports the page currently
        // detected.
        if (evaluate(PortalScripts.clickExploitationScript(cea.code, cea.species)) != "CLICKED") {
            throw JcylPortalException.UnexpectedPage(detectPage().name, action)
        }
        awaitPage(action) { it == PageState.CEA_HOME }
    }

    /** Downloads the selected CEA's animals as the portal's file. */
    suspend fun downloadAnimals(): ByteArray {
        val action = "downloading the animals"
        openInMainFrame(config.animalQueryUrl, PageState.ANIMALS_QUERY, action)
        // The b64 field holds the file in Base64. Invalid Base64 throws IllegalArgumentException.
        return Base64.decode(requestJson(PortalScripts.downloadAnimalsScript, action).getValue("b64").jsonPrimitive.content)
    }

    /** Lists the ranges of [type] distributed to the selected CEA; none when the portal says so. */
    suspend fun listDistributedCodes(type: EarTagType): List<JcylDistributedCode> {
        val action = "reading distributed codes"
        openInMainFrame(config.distributedCodesUrl, PageState.DISTRIBUTED_CODES_QUERY, action)
        val html = requestJson(PortalScripts.queryDistributedCodesScript(type.portalId), action).getValue("html").jsonPrimitive.content
        return PortalParser.parseRanges(html, type)
    }

    suspend fun detectPage(): PageState =
        monitor.fetchPage(PortalScripts.detectPageScript)?.let(PageState::valueOf) ?: PageState.UNKNOWN

    // Page scripts use the session timeout, while requestJson uses REQUEST_TIMEOUT.
    private suspend fun evaluate(script: String) = browser.fetch(script, timeout)

    private suspend fun awaitPage(action: String, done: (PageState) -> Boolean): PageState =
        monitor.retryUntil(action, block = ::detectPage, done = done) ?: throw JcylPortalException.Timeout(action)

    private suspend fun openInMainFrame(url: String, page: PageState, action: String) {
        if (evaluate(PortalScripts.openInMainFrameScript(url)) != "NAVIGATING") {
            throw JcylPortalException.UnexpectedPage(detectPage().name, action)
        }
        awaitPage(action) { it == page }
    }

    /** Runs a scripted request: an `error` field or a status other than 200 fails the [action]. */
    private suspend fun requestJson(script: String, action: String): JsonObject {
        // A response without a status field makes getValue throw NoSuchElementException.
        val response = Json.parseToJsonElement(browser.fetch(script, REQUEST_TIMEOUT)).jsonObject
        // The error field is checked before the status.
        response["error"]?.let { throw JcylPortalException.UnexpectedPage(it.jsonPrimitive.content, action) }
        val status = response.getValue("status").jsonPrimitive.int
        monitor.logLine("$action: HTTP $status")
        if (status != 200) throw JcylPortalException.UnexpectedPage("HTTP $status", action)
        return response
    }

    /** Clicks DESCONECTAR where the page has it, and waits for the login form; failures are only logged. */
    private suspend fun logOut() {
        try {
            if (evaluate(PortalScripts.clickLogoutScript) == "CLICKED") {
                // This waits only when a logout control was clicked. Its result is ignored.
                monitor.retryUntil("logging out", LOGOUT_TIMEOUT, ::detectPage) { it == PageState.LOGIN_FORM }
            }
        } catch (cause: Exception) {
            // Swallowing the error keeps a failed logout from replacing the block's result or its
            // original exception.
            logger.w(cause) { "Logout failed" }
        }
    }

    private companion object {
        /** Bounds the pages followed while logging in, so a changed portal flow cannot loop forever. */
        const val MAX_PAGES = 8
        /**
         * This is three times the default session timeout, for downloads and queries.
         */
        val REQUEST_TIMEOUT = 180.seconds
        val LOGOUT_TIMEOUT = 20.seconds
    }
}
