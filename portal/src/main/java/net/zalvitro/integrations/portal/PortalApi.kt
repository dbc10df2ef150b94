package net.zalvitro.integrations.portal

import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow

/** The embedded browser that the app hands in, with the open portal page. */
interface PortalApi {
    /** Runs [script], made by [PortalScriptBuilder], in the open page and gives back its string result. */
    suspend fun fetch(script: String, timeout: Duration): String

    /** Loads [url] in the browser. */
    suspend fun open(url: String)

    /** The URL of each page load. */
    val states: Flow<String>

    /** The reasons the portal can't be reached. */
    val unreachable: Flow<String>

    /** The hosts whose certificate the browser does not trust. */
    val certificates: Flow<UntrustedCertificate>

    /** Suspends until a page load fails. */
    suspend fun awaitRecovery()
}
