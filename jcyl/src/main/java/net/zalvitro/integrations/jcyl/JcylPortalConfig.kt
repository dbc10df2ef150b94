/*
 * Derives the portal's page URLs from one base URL and holds the browser settings for the portal.
 */
package net.zalvitro.integrations.jcyl

import net.zalvitro.integrations.portal.PortalBrowserConfig

/**
 * Configuration for the JCyL ayg portal.
 */
internal data class JcylPortalConfig(
    val baseUrl: String = "https://ayg.jcyl.es"
) {
    val host: String get() = baseUrl.substringAfter("://")
    val imageBaseUrl: String get() = "$baseUrl/imga"
    val animalQueryUrl: String get() = "$imageBaseUrl/apli/mora/moraanimcea0c.jsp"

    /**
     * Lists the identification ranges the portal has distributed.
     */
    val distributedCodesUrl: String get() = "$imageBaseUrl/imgacrotrepa0c.jsp"

    val portalUrl: String get() = baseUrl

    companion object {
        val portal = PortalBrowserConfig(
            id = "jcyl",
            name = "JCyL",
            allowedHosts = setOf("ayg.jcyl.es", "particulares.ayg.jcyl.es"),
            clientCertificate = true
        )

        /**
         * The default points at the particulares host, which is one of the two hosts [portal]
         * allows.
         */
        val default = JcylPortalConfig(baseUrl = "https://particulares.ayg.jcyl.es")
    }
}
