/*
 * Each failure an OvzNet session can raise is its own subclass, carrying the detail its message
 * names: the host, the action under way, the page seen or the exploitation's iban.
 */
package net.zalvitro.integrations.ovznet

/** What can go wrong in an OvzNet session. */
sealed class OvzNetError(message: String) : Exception(message) {
    class PortalUnreachableError(val host: String) : OvzNetError("The portal $host can't be reached")

    class PortalNotRespondingError(val host: String) : OvzNetError("The portal $host does not respond")

    class TimeoutError(val action: String) : OvzNetError("Timed out $action")

    class WrongCredentialsError : OvzNetError("Wrong user or password")

    class UnexpectedPageError(val page: String, val action: String) : OvzNetError("Unexpected page $page while $action")

    class ExploitationNotFoundError(val iban: String) : OvzNetError("The user has no exploitation $iban")
}
