package net.zalvitro.integrations.ovznet

import co.touchlab.kermit.Logger
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.zalvitro.integrations.portal.CertificateAcceptor
import net.zalvitro.integrations.portal.PortalApi
import net.zalvitro.integrations.portal.PortalFailure
import net.zalvitro.integrations.portal.PortalMonitor
import net.zalvitro.integrations.portal.PortalState
import net.zalvitro.integrations.portal.PortalStateSource
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Session scenario for the OVZN portal.
 *
 * It composes an injected [PortalApi] with a [PortalMonitor]
 * (polling and timeouts) and wraps all the work into [runSession].
 *
 * [MAX_PAGES] bounds the iterations of the login loop, so a changed
 * portal flow cannot make it spin forever. A mutex runs one portal session
 * at a time.
 */
class OvzNetPortal(
    private val client: PortalApi,
    private val config: PortalConfig = PortalConfig(),
    pollInterval: Duration = 500.milliseconds,
    private val timeout: Duration = 60.seconds,
    private val onFailure: (PortalFailure) -> Unit = {},
    private val acceptor: CertificateAcceptor = CertificateAcceptor.getDefaultAcceptor(),
) : PortalStateSource {

    private val logger = Logger.withTag("OvzNetPortal")

    // The lock is held for the whole session, including block and logout. Calling runSession again
    // from inside block would therefore suspend forever, because the Mutex is not reentrant.
    private val mutex = Mutex()

    private val monitor = PortalMonitor(
        portalApi = client,
        scripts = PortalScripts.scriptBuilder,
        logger = logger,
        pollInterval = pollInterval,
        waitTimeout = timeout,
    )

    private val mutableState = MutableStateFlow(PortalState.IDLE)
    override val state: StateFlow<PortalState> = mutableState.asStateFlow()

    /**
     * Runs a session: navigates to the login URL, logs in,
     * reads the exploitations — after which the step [block] receives the whole
     * list and the open session. After [block] completes, the portal is
     * logged out (best-effort: logout errors are swallowed).
     */
    suspend fun <T> runSession(
        username: String,
        password: String,
        block: suspend (OvzNetPortal, List<Exploitation>) -> T,
    ): T = mutex.withLock {
        monitor.restart("session on ${config.host}")
        // Logout runs inside NonCancellable, so it also happens after
        // cancellation. If the portal failed to open, no logout is attempted.
        var needsLogout = true
        try {
            val result = monitor.watchPortal(
                url = config.host,
                acceptor = acceptor,
                unreachable = { OvzNetError.PortalUnreachableError(host = it) },
                notReachable = { OvzNetError.PortalNotRespondingError(host = it) },
            ) {
                mutableState.value = PortalState.LOGGING_IN
                // On failure the monitor reports the current page
                // for diagnosis, then the error is rethrown.
                try {
                    val exploitations = loadExploitations(username, password)
                    mutableState.value = PortalState.WORKING
                    monitor.logLine("logged in: ${exploitations.size} exploitations")
                    block(this, exploitations)
                } catch (cause: Exception) {
                    // The page is read lazily through detectPage, so the lookup only happens when
                    // the monitor needs it. Rethrowing afterwards keeps the original exception
                    // type for the outer catch.
                    monitor.reportFailure(
                        error = cause,
                        portalHost = config.host,
                        page = { detectPage().name },
                        onFailure = onFailure,
                    )
                    throw cause
                }
            }
            result
        } catch (cause: OvzNetError) {
            // The portal could not be reached: there is no session to leave.
            if (cause is OvzNetError.PortalUnreachableError
                || cause is OvzNetError.PortalNotRespondingError
            ) needsLogout = false
            throw cause
        } finally {
            mutableState.value = PortalState.IDLE
            // Logout runs after the state is already IDLE and never flips it back, so observers
            // see IDLE during the logout. It starts from the restart URL, so it works whatever
            // page the session ended on.
            if (needsLogout) withContext(NonCancellable) {
                try {
                    leavePortal()
                } catch (cause: Exception) {
                    logger.w(cause) { "Logout failed" }
                }
            }
        }
    }

    private suspend fun loadExploitations(
        username: String,
        password: String,
    ): List<Exploitation> {
        monitor.openPortal(config.restartUrl)
        var submitted = false
        var strayPages = 0
        // Every pass either returns, throws, or consumes one iteration. The stray-page limit of 3
        // usually trips before MAX_PAGES of 10. With the one login submission and some exit
        // confirmations, the loop can still run out of iterations, and then the timeout below is
        // thrown.
        repeat(MAX_PAGES) {
            // Wait for any recognized page rather than a particular one.
            val current = monitor.retryUntil(
                action = "opening the portal",
                block = ::detectPage,
                done = { it != PortalPage.UNKNOWN },
            ) ?: throw OvzNetError.TimeoutError("opening the portal")
            if (current == PortalPage.LOGIN_FAILED) throw OvzNetError.WrongCredentialsError()
            // HOME only counts as success after this loop submitted the form. A HOME seen before
            // that may belong to a leftover session, so it falls through to the stray-page reload
            // below.
            if (current == PortalPage.HOME && submitted) {
                return OvzNetParser.parseExploitations(client.fetch(PortalScripts.exploitationOptionsScript, timeout))
            }
            // Once the form was submitted, any page other than HOME is unexpected.
            if (current == PortalPage.LOGIN_FORM) {
                if (submitted) {
                    throw OvzNetError.UnexpectedPageError(current.name, "logging in")
                }
                val body = client.fetch(PortalScripts.buildLoginScript(username, password), timeout)
                monitor.logLine("login: $body")
                if (body != "SUBMITTED") {
                    throw OvzNetError.UnexpectedPageError(current.name, "submitting the login")
                }
                submitted = true
                // Settle only on a known page other than the login form.
                monitor.retryUntil(
                    action = "logging in",
                    block = ::detectPage,
                    done = { it != PortalPage.LOGIN_FORM && it != PortalPage.UNKNOWN },
                ) ?: throw OvzNetError.TimeoutError("logging in")
                return@repeat
            }
            if (submitted) {
                throw OvzNetError.UnexpectedPageError(current.name, "logging in")
            }
            if (current == PortalPage.EXIT_CONFIRM) {
                confirmExit()
                return@repeat
            }
            // HOME before login goes here too: only a reload of the start page.
            strayPages += 1
            // strayPages counts up to 3 reloads, and the fourth stray page throws. EXIT_CONFIRM
            // pages are not counted here.
            if (strayPages > MAX_STRAY_PAGES) {
                throw OvzNetError.UnexpectedPageError(current.name, "opening the portal")
            }
            monitor.openPortal(config.restartUrl)
        }
        throw OvzNetError.TimeoutError("opening the portal")
    }

    /**
     * Selects an exploitation in the portal and waits until the page
     * reports it as selected.
     */
    suspend fun selectExploitation(exploitation: Exploitation) {
        val changed = client.fetch(PortalScripts.buildSelectExploitationScript(exploitation.id), timeout)
        monitor.logLine("select exploitation: $changed")
        when (changed) {
            "CHANGED" -> {
                val state = monitor.retryUntil(
                    action = "selecting exploitation",
                    block = {
                        when (val selected = monitor.fetchPage(PortalScripts.selectedExploitationScript)) {
                            // An empty or missing value, or the portal's "LEAVING" marker, means
                            // the page is still switching, so polling continues. Any other id
                            // settles as "ANOTHER" and fails below.
                            null, "", "LEAVING" -> "LOADING"
                            exploitation.id -> "SELECTED"
                            else -> "ANOTHER"
                        }
                    },
                    done = { it != "LOADING" },
                ) ?: throw OvzNetError.TimeoutError("selecting exploitation")
                if (state != "SELECTED") {
                    throw OvzNetError.UnexpectedPageError(detectPage().name, "selecting exploitation")
                }
            }
            "NOT_FOUND" -> throw OvzNetError.ExploitationNotFoundError(exploitation.iban)
            else -> throw OvzNetError.UnexpectedPageError(detectPage().name, "selecting exploitation")
        }
    }

    /**
     * Downloads the animal registry as XML and returns the raw bytes
     * of the document.
     */
    suspend fun downloadAnimalsXml(): ByteArray {
        val response = requestJson(PortalScripts.downloadAnimalsXmlScript, "downloading the animals")
        val xml = response.getValue("xml").jsonPrimitive.content
        // trimStart drops leading whitespace before the XML declaration. A page that returns HTML
        // with status 200 still passes requestJson and is rejected here.
        if (!xml.trimStart().startsWith("<?xml")) {
            throw OvzNetError.UnexpectedPageError("HTML instead of the animals XML", "downloading the animals")
        }
        // encodeToByteArray yields UTF-8, so the byte count can exceed the string length for
        // non-ASCII names.
        val bytes = xml.encodeToByteArray()
        logger.d { "animals XML: ${bytes.size} bytes" }
        return bytes
    }

    /**
     * Loads the ear tags distributed to the selected exploitation.
     *
     * The page must show exactly one bovine link and the farm, otherwise
     * the request fails as an unexpected page.
     */
    suspend fun listEarTags(exploitation: Exploitation): List<EarTag> {
        val action = "listing distributed ear tags"
        val response = requestJson(PortalScripts.buildDistributedEarTagsScript(exploitation.iban), action)
        val bovineLinks = response.getValue("links").jsonPrimitive.int
        val farmShown = response.getValue("farmShown").jsonPrimitive.boolean
        monitor.logLine("$action: $bovineLinks bovine links, farm shown: $farmShown")
        // Zero links and several links both fail, so a search that matches the wrong bovine or no
        // bovine at all never gets parsed.
        if (bovineLinks != 1 || !farmShown) {
            throw OvzNetError.UnexpectedPageError("$bovineLinks bovine links, farm shown: $farmShown", action)
        }
        val html = response.getValue("html").jsonPrimitive.content
        if (!OvzNetParser.hasEarTagTable(html)) {
            throw OvzNetError.UnexpectedPageError("no ear tags table", action)
        }
        val tags = OvzNetParser.parseEarTags(html)
        monitor.logLine("$action: ${tags.size} ear tags")
        return tags
    }

    /**
     * Logs out of the portal, confirming the exit page when it appears.
     */
    suspend fun leavePortal() {
        monitor.openPortal(config.restartUrl)
        val state = monitor.retryUntil(
            action = "leaving the portal",
            timeout = LEAVE_TIMEOUT,
            block = ::detectPage,
            done = { it == PortalPage.EXIT_CONFIRM || it != PortalPage.UNKNOWN },
        )
        // Only the exit confirmation page needs a further step.
        if (state == PortalPage.EXIT_CONFIRM) confirmExit()
    }

    private suspend fun confirmExit() {
        val body = client.fetch(PortalScripts.confirmExitScript, timeout)
        monitor.logLine("confirm exit: $body")
        // Wait until the confirmation page is gone.
        monitor.retryUntil(
            action = "leaving the portal",
            timeout = LEAVE_TIMEOUT,
            block = ::detectPage,
            done = { it != PortalPage.EXIT_CONFIRM && it != PortalPage.UNKNOWN },
        )
    }

    suspend fun detectPage(): PortalPage =
        monitor.fetchPage(PortalScripts.detectPageScript)
            ?.let(PortalPage::valueOf)
            ?: PortalPage.UNKNOWN

    /**
     * Runs a scripted request and checks its JSON reply: an `error` field
     * or a status other than 200 fails the [action].
     */
    private suspend fun requestJson(script: String, action: String): JsonObject {
        // Scripted requests use the 180 s REQUEST_TIMEOUT rather than the constructor timeout,
        // because downloads can outlast the normal page waits.
        val raw = client.fetch(script, REQUEST_TIMEOUT)
        val response = Json.Default.parseToJsonElement(raw).jsonObject
        // Any error field is checked before status, so a reply carrying both reports the error
        // text. A missing status throws NoSuchElementException from getValue.
        response["error"]?.jsonPrimitive?.content?.let {
            throw OvzNetError.UnexpectedPageError(it, action)
        }
        val status = response.getValue("status").jsonPrimitive.int
        monitor.logLine("$action: HTTP $status")
        if (status != 200) {
            throw OvzNetError.UnexpectedPageError("HTTP $status", action)
        }
        return response
    }

    /*
     * REQUEST_TIMEOUT bounds scripted requests and LEAVE_TIMEOUT the waits
     * while leaving; MAX_PAGES bounds the login loop and MAX_STRAY_PAGES
     * the reloads of the start page.
     */
    private companion object {
        /**
         * REQUEST_TIMEOUT is 180 s, so one requestJson call can take three minutes. LEAVE_TIMEOUT of
         * 20 s caps each of the up to two polls during logout at 40 s in total.
         */
        val REQUEST_TIMEOUT = 180.seconds
        val LEAVE_TIMEOUT = 20.seconds
        const val MAX_PAGES = 10
        const val MAX_STRAY_PAGES = 3
    }
}
