package net.zalvitro.integrations.portal

/**
 * A portal failure and its context: the [error], the [portalHost], the [trail] that led to it, the
 * captured [page] and an optional [pageOutline].
 */
data class PortalFailure(
    val error: Throwable,
    val portalHost: String,
    val trail: List<String>,
    val page: String,
    val pageOutline: String?,
)
