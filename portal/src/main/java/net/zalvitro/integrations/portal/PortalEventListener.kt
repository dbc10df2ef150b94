package net.zalvitro.integrations.portal

/** Receives progress events from a portal operation; [NoOpPortalEventListener] ignores them. */
interface PortalEventListener {
    /**
     * The message may be null, so implementations must accept it without failing.
     */
    fun onMessage(message: String?)

    fun onComplete()

    /**
     * A stateless singleton for callers that need a listener but want no progress events.
     */
    object NoOpPortalEventListener : PortalEventListener {
        override fun onMessage(message: String?) = Unit

        override fun onComplete() = Unit
    }
}
