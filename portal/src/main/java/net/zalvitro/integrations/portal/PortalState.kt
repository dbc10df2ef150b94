package net.zalvitro.integrations.portal

/** The portal connection/operation state. */
enum class PortalState {
    /**
     * Only these four states exist. Any code that switches on PortalState must handle each of
     * them.
     */
    IDLE,

    LOGGING_IN,

    CERTIFICATE_ACCEPTED,

    WORKING,
}
