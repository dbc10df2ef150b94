package net.zalvitro.integrations.ovznet

/** Where the OvzNet portal lives: [baseUrl] is a setting, the real portal by default. */
data class PortalConfig(val baseUrl: String = "https://www.ovznet.es") {
    /** The host, with any port, that the portal's pages load from. */
    val host: String get() = baseUrl.substringAfter("://")

    /** The start page: the login form, or the exit confirmation while a session is open. */
    val restartUrl: String get() = "$baseUrl/inicio"
}
