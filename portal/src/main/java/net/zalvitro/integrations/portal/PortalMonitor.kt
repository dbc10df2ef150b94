package net.zalvitro.integrations.portal

import co.touchlab.kermit.Logger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Watch the open portal and keep a timed log of the attempt.
 *
 * [watchPortal] runs the work [block] while watching for an unreachable portal, an untrusted server certificate,
 * a load of the requested page and a reachability check of the requested page.
 * On failure, [reportFailure] hands the collected log to a callback.
 */
class PortalMonitor(
    private val portalApi: PortalApi,
    private val scripts: PortalScriptBuilder,
    private val logger: Logger,
    private val pollInterval: Duration = 500.milliseconds,
    private val waitTimeout: Duration = 60.seconds,
) {
  private val log = mutableListOf<String>()
  private var startMark = TimeSource.Monotonic.markNow()

  /** Start a new watching attempt with a fresh log. */
  fun restart(requestedUrl: String) {
    log.clear()
    startMark = TimeSource.Monotonic.markNow()
    logLine(requestedUrl)
  }

  /** Log a line prefixed with milliseconds relative to the start of the attempt. */
  fun logLine(message: String) {
    logger.d(message)
    // Example: a message logged 1250 ms after restart is stored as "1250 ms  message".
    log.add("${startMark.elapsedNow().inWholeMilliseconds} ms  $message")
  }

  /** Fetch the result of [script], [null] when fetching fails. */
  suspend fun fetchPage(script: String): String? =
      try {
        portalApi.fetch(script, defaultTimeout)
      } catch (e: Exception) {
        // Rethrows if the coroutine was cancelled, so cancellation is not turned into a null page.
        currentCoroutineContext().ensureActive()
        null
      }

  /**
   * Open the portal, then log whether a page load follows within [waitTimeout].
   */
  suspend fun openPortal(url: String) = coroutineScope {
    // Subscribing UNDISPATCHED before open means a page load that follows open at once is still
    // seen.
    val firstUrl = async(
        start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(waitTimeout) { portalApi.states.first() } }
    logLine("load ${url.substringAfter("://")}")
    portalApi.open(url)
    // A null means waitTimeout passed with no state; the portal stays open either way.
    if (firstUrl.await() == null) {
      logger.w("No page load after opening the portal")
      logLine("no page load")
    }
  }

  /**
   * Retry [block] while [done] keeps returning false, waiting up to [pollInterval] for a page load in-between.
   * Gives up after [timeout] and returns [null].
   */
  suspend fun <P> retryUntil(
      action: String,
      timeout: Duration = waitTimeout,
      block: suspend () -> P,
      done: (P) -> Boolean,
  ): P? {
    val mark = TimeSource.Monotonic.markNow()
    // Kept outside the timeout block so the last value seen can still be logged after a timeout.
    var lastPage: P? = null
    val result = withTimeoutOrNull(timeout) {
      var value = block()
      lastPage = value
      while (!done(value)) {
        // A timed-out wait is ignored, so block is retried at least every pollInterval even
        // without page loads.
        withTimeoutOrNull(pollInterval) { portalApi.states.first() }
        value = block()
        lastPage = value
      }
      value
    }
    // A timeout gives null, so a block whose accepted value is null cannot be told apart from a
    // timeout.
    if (result == null) {
      logger.w("Timeout while $action (last page: $lastPage)")
      logLine("$action: timeout, last page $lastPage")
    } else {
      logLine("$action: $lastPage after ${mark.elapsedNow().inWholeMilliseconds} ms")
    }
    return result
  }

  /**
   * Await [block], cancelling the watchers once it finishes.
   *
   * The wait fails when the portal reports itself unreachable, when an untrusted server certificate appears,
   * or when [url] is not reachable and no page containing [url] has loaded.
   */
  suspend fun <T> watchPortal(
      url: String,
      acceptor: CertificateAcceptor,
      unreachable: (String) -> Exception,
      notReachable: (String) -> Exception,
      block: suspend () -> T,
  ): T = coroutineScope {
    var loaded = false

    // UNDISPATCHED subscribes before block starts, so a signal emitted right away is not missed.
    val unreachableJob = launch(start = CoroutineStart.UNDISPATCHED) {
      // A flow that completes without emitting ends this watcher quietly instead of failing the
      // attempt.
      val reason = portalApi.unreachable.firstOrNull() ?: return@launch
      logLine("portal unreachable: $reason")
      // Throwing inside a child fails the scope, which cancels block and rethrows this exception
      // from watchPortal.
      throw unreachable(reason)
    }
    val certificateJob = launch(start = CoroutineStart.UNDISPATCHED) {
      val cert = portalApi.certificates.firstOrNull() ?: return@launch
      logLine("server certificate not trusted: ${cert.authority}")
      throw PortalCertificateUntrustedException(cert.host, cert.authority)
    }
    val pageLoadJob = launch(start = CoroutineStart.UNDISPATCHED) {
      portalApi.states.first { it.contains(url) }
      loaded = true
    }
    val reachabilityJob =
        launch {
          val reachable = acceptor.accept(url)
          logLine(if (reachable) "$url reachable" else "$url not reachable")
          // A page containing url that already loaded counts as success even when the check says
          // not reachable.
          if (reachable || loaded) return@launch

          portalApi.awaitRecovery()
          // The page may have loaded while waiting; only a page that never loaded fails the attempt.
          if (!loaded) throw notReachable(url)
        }

    val watchers = listOf(unreachableJob, certificateJob, pageLoadJob, reachabilityJob)

    try {
      block()
    } finally {
      // Cancelling in finally stops the watchers whether block returns or throws; otherwise
      // coroutineScope would wait for them, and the flow watchers could keep it open.
      watchers.forEach { it.cancel() }
    }
  }

  /**
   * Report a failed attempt to [onFailure] with the attempt's log, the page from [page] and the fetched page outline.
   * Does nothing once the coroutine is no longer active.
   */
  suspend fun reportFailure(
      error: Exception,
      portalHost: String,
      page: suspend () -> String,
      onFailure: (PortalFailure) -> Unit,
  ) {
    // After cancellation no failure is reported, and the log is not extended.
    if (!currentCoroutineContext().isActive) return
    logLine("failed: ${codeOf(error)}: ${error.message}")
    try {
      val lastPage = page()
      val outline = scripts.pageOutline
      val fetched = fetchPage(outline)
      // A copy is passed so a later restart clearing the log does not change the report.
      onFailure(PortalFailure(error, portalHost, log.toList(), lastPage, fetched))
    } catch (e: Exception) {
      // Cancellation still propagates; only other failures are logged and swallowed.
      currentCoroutineContext().ensureActive()
      logger.w("Could not report the portal failure", e)
    }
  }

  private companion object {
    /** Timeout for a single [PortalApi.fetch]. */
    val defaultTimeout = 3.seconds
  }
}
