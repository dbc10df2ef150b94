package net.zalvitro.integrations.portal

/** The user cancelled a portal operation. */
class PortalCancelledException :
    Exception("The user cancelled the portal operation"),
    PortalError {
    /**
     * A cancellation yields this code rather than other, so callers can tell it apart from real
     * failures.
     */
    override fun errorCode() = "PortalOperationCancelled"
}
