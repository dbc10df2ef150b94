package net.zalvitro.integrations.ovznet

/** The page the portal shows; the names are those detectPageScript returns. */
enum class PortalPage { UNKNOWN, LOGIN_FORM, LOGIN_FAILED, HOME, EXIT_CONFIRM }
