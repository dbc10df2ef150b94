package net.zalvitro.integrations.portal

/** The device does not trust the portal's HTTPS certificate. */
class PortalCertificateUntrustedException(
    val host: String,
    val authority: String,
) : Exception("The device does not trust the certificate of $host ($authority)"),
    PortalError {
    /**
     * The code is constant. The host and authority are only in the message and the properties.
     */
    override fun errorCode() = "PortalCertificateUntrusted"
}
