/*
 * Each failure a PIGAN session can raise is its own subclass, holding the host, action or page its
 * message names; WrongCredentials carries nothing.
 */
package net.zalvitro.integrations.pigan

/** What can go wrong in a PIGAN session. */
sealed class PiganException(message: String) : Exception(message) {
    class Unreachable(val host: String) : PiganException("The portal $host can't be reached")

    class Unresponsive(val host: String) : PiganException("The portal $host does not respond")

    class Timeout(val action: String) : PiganException("Timed out $action")

    class UnexpectedPage(val page: String, val action: String) : PiganException("Unexpected page $page while $action")

    class WrongCredentials : PiganException("Wrong login or password")
}
