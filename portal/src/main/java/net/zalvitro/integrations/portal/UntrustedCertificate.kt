package net.zalvitro.integrations.portal

/** A host whose certificate the device does not trust, with the certificate's authority. */
data class UntrustedCertificate(
    val host: String,
    val authority: String,
)
