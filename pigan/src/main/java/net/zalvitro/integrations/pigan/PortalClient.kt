package net.zalvitro.integrations.pigan

import co.touchlab.kermit.Logger
import kotlin.io.encoding.Base64
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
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
 * Automates the PIGAN portal: opens a session, chooses an exploitation,
 * downloads books and lists unused ear tags.
 *
 * Operations run inside [withSession], which logs in and serializes
 * access behind an internal [mutex].
 *
 * @param transport runs the portal scripts
 * @param config where the application lives
 * @param retryDelay pause between retries
 * @param retryTimeout how long retries may take
 * @param onFailure receives the [PortalFailure]s reported while recovering from a failed session
 * @param acceptor decides whether a host with an untrusted certificate may be accepted
 */
class PortalClient(
    private val transport: PortalApi,
    private val config: PortalConfig = PortalConfig(),
    private val retryDelay: Duration = 500.milliseconds,
    private val retryTimeout: Duration = 60.seconds,
    private val onFailure: (PortalFailure) -> Unit = {},
    private val acceptor: CertificateAcceptor = CertificateAcceptor.getDefaultAcceptor(),
) : PortalStateSource {

    private val logger = Logger.withTag("PiganPortal")
    private val mutex = Mutex()
    private val monitor = PortalMonitor(
        portalApi = transport,
        scripts = PiganScripts.scriptBuilder,
        logger = logger,
        pollInterval = retryDelay,
        waitTimeout = retryTimeout,
    )

    private val _state = MutableStateFlow(PortalState.IDLE)
    /** The current [PortalState]. */
    override val state: StateFlow<PortalState> = _state.asStateFlow()

    suspend fun <T> withSession(
        login: String,
        password: String,
        work: suspend (PortalClient, List<Exploitation>) -> T,
    ): T = mutex.withLock {
        monitor.restart("session on ${config.host}")
        // Nothing is retried: an unreachable or unresponsive portal, wrong credentials or an
        // unexpected page propagate at once.
        monitor.watchPortal(
            url = config.host,
            acceptor = acceptor,
            PiganException::Unreachable,
            PiganException::Unresponsive,
        ) {
            _state.value = PortalState.LOGGING_IN
            try {
                val exploitations = fetchExploitations(login, password)
                _state.value = PortalState.WORKING
                monitor.logLine("logged in: ${exploitations.size} exploitations")
                work(this, exploitations)
            } catch (e: Exception) {
                // Recovery only reports state and the page name through onFailure; the
                // original exception is rethrown and fails the session.
                monitor.reportFailure(e, config.host, { detectPage().name }, onFailure)
                throw e
            } finally {
                // Runs on success, failure and cancellation alike, so state returns to Idle
                // between attempts and after the session ends.
                _state.value = PortalState.IDLE
            }
        }
    }

    private suspend fun fetchExploitations(login: String, password: String): List<Exploitation> {
        monitor.openPortal(config.baseUrl)

        var loginSubmitted = false
        // The loop allows MAX_ATTEMPTS page transitions; each branch either returns, throws or
        // waits for the next page, so a portal that keeps cycling ends in a Timeout after eight
        // rounds.
        repeat(MAX_ATTEMPTS) {
            when (
                val page = monitor.retryUntil(
                    action = "opening the portal",
                    block = { detectPage() },
                    done = ::isKnownPage,
                ) ?: throw PiganException.Timeout("opening the portal")
            ) {
                PageState.WELCOME -> {
                    val click = transport.fetch(PiganScripts.enterApplicationScript, retryTimeout)
                    if (click != "CLICKED") {
                        throw PiganException.UnexpectedPage(page.name, "entering the application")
                    }
                    // Waits until the page is neither the welcome page nor unknown, so the next
                    // round sees where the click led.
                    monitor.retryUntil("entering the application", block = { detectPage() }, done = ::isPastWelcome)
                        ?: throw PiganException.Timeout("entering the application")
                }
                PageState.LOGIN_FORM -> {
                    // A second login form after a submitted login means the portal rejected or
                    // ignored it; failing here stops the password being posted again and again.
                    if (loginSubmitted) throw PiganException.UnexpectedPage(page.name, "logging in")
                    val outcome = transport.fetch(PiganScripts.buildLoginScript(login, password), retryTimeout)
                    monitor.logLine("login: $outcome")
                    if (outcome != "SUBMITTED") {
                        throw PiganException.UnexpectedPage(page.name, "submitting the login")
                    }
                    loginSubmitted = true
                    // Waits for any known page other than the login form; a failed login then
                    // surfaces as LOGIN_FAILED on the next round.
                    monitor.retryUntil("logging in", block = { detectPage() }, done = ::isPastLoginForm)
                        ?: throw PiganException.Timeout("logging in")
                }
                PageState.HOME -> {
                    val snapshot = transport.fetch(PiganScripts.leftFrameHtmlScript, retryTimeout)
                    return PiganParser.parseExploitations(snapshot)
                }
                PageState.LOGIN_FAILED -> throw PiganException.WrongCredentials()
                // An unknown page is not an error here: the loop simply detects the page again on
                // its next round.
                PageState.UNKNOWN -> Unit
            }
        }
        throw PiganException.Timeout("opening the portal")
    }

    /** Selects [exploitation] on the portal. */
    suspend fun selectExploitation(exploitation: Exploitation) {
        val outcome = transport.fetch(
            PiganScripts.buildSelectExploitationScript(exploitation.index), retryTimeout,
        )
        // Selection is confirmed by the script returning the exploitation's national code; any
        // other value means a different exploitation is now active.
        monitor.logLine("select exploitation ${exploitation.index}: ${if (outcome == exploitation.nationalCode) "ok" else "got another one"}")
        if (outcome != exploitation.nationalCode) {
            throw PiganException.UnexpectedPage(detectPage().name, "selecting exploitation")
        }
    }

    /** Downloads [book] and returns its decoded bytes. */
    suspend fun downloadBook(book: ReportKind): ByteArray {
        val response = requestJson(
            script = PiganScripts.buildDownloadScript(book),
            context = "downloading the ${book.name} book",
        )
        val contentType = response["contentType"]?.jsonPrimitive?.content.orEmpty()
        // A content type mentioning html means the portal returned a page, typically after a lost
        // session, rather than the file.
        if ("html" in contentType) {
            throw PiganException.UnexpectedPage("HTML instead of the book", "downloading the ${book.name} book")
        }
        val bytes = Base64.decode(response.getValue("b64").jsonPrimitive.content)
        logger.d { "${book.name} book: ${bytes.size} bytes" }
        return bytes
    }

    /** Lists the unused ear tags. */
    suspend fun listUnusedEarTags(): List<String> {
        val response = requestJson(
            script = PiganScripts.buildRunQueryScript(UNUSED_TAGS_QUERY),
            context = "listing unused ear tags",
        )
        val html = response.getValue("html").jsonPrimitive.content
        val tags = PiganParser.parseCellTexts(html)
        val expected = PiganParser.parseRecordCount(html)
        monitor.logLine("unused ear tags: ${tags.size} of $expected")
        // When the page reports a record count, a differing number of parsed cells means the table
        // was only partly read; with no count the check is skipped.
        if (expected != null && tags.size != expected) {
            throw PiganException.UnexpectedPage("${tags.size} of $expected records", "listing unused ear tags")
        }
        return tags
    }

    suspend fun detectPage(): PageState =
        monitor.fetchPage(PiganScripts.detectPageScript)?.let { PageState.valueOf(it) } ?: PageState.UNKNOWN

    /** Runs [script] and returns its JSON payload, failing on an error or a non-200 status. */
    private suspend fun requestJson(script: String, context: String): JsonObject {
        // Downloads and queries may be slow, so these scripts get the longer REQUEST_TIMEOUT
        // instead of the transport's default.
        val raw = transport.fetch(script, timeout = REQUEST_TIMEOUT)
        val root = Json.parseToJsonElement(raw).jsonObject
        // An "error" key in the payload fails before the status is read, so such a payload needs
        // no status field.
        root["error"]?.let { throw PiganException.UnexpectedPage(it.jsonPrimitive.content, context) }
        val status = root.getValue("status").jsonPrimitive.int
        monitor.logLine("$context: HTTP $status")
        if (status != 200) {
            throw PiganException.UnexpectedPage("HTTP $status", context)
        }
        return root
    }

    private fun isKnownPage(page: PageState) = page != PageState.UNKNOWN

    private fun isPastWelcome(page: PageState) =
        page != PageState.WELCOME && page != PageState.UNKNOWN

    private fun isPastLoginForm(page: PageState) =
        page != PageState.LOGIN_FORM && page != PageState.UNKNOWN

    private companion object {
        const val MAX_ATTEMPTS = 8

        /** Query run to list the unused ear tags. */
        const val UNUSED_TAGS_QUERY = 69011

        /** Timeout for the scripts run by [requestJson]. */
        val REQUEST_TIMEOUT = 180.seconds
    }
}
