package net.zalvitro.integrations.portal

/**
 * A portal's embedded-browser configuration: its [id] and display [name], the [allowedHosts] it may
 * visit, and whether the portal signs in with a [clientCertificate].
 */
data class PortalBrowserConfig(
    val id: String,
    val name: String,
    val allowedHosts: Set<String>,
    val clientCertificate: Boolean = false,
)
