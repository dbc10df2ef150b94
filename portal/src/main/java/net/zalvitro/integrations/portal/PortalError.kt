package net.zalvitro.integrations.portal

/**
 * An error carrying a stable [errorCode]. Throwables that do not implement this are classified as
 * `other` by [codeOf].
 */
interface PortalError {
    /**
     * Feeds codeOf. Return a fixed string so the same failure always maps to the same code.
     */
    fun errorCode(): String
}
