package net.zalvitro.integrations.portal

/** Maps a throwable to its portal error code, or `other` if it carries none. */
fun codeOf(e: Throwable): String = (e as? PortalError)?.errorCode() ?: "other"
