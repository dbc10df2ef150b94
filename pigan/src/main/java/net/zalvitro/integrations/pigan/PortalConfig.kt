package net.zalvitro.integrations.pigan

/** Where the PIGAN portal lives: [baseUrl] is a setting, the real portal by default. */
data class PortalConfig(val baseUrl: String = "https://pigan.es") {
    /** The host, with any port, that the portal's pages load from. */
    val host: String get() = baseUrl.substringAfter("://")
}
