package net.zalvitro.integrations.pigan

/** The page the portal shows; the names are those detectPageScript returns. */
enum class PageState { WELCOME, LOGIN_FORM, HOME, LOGIN_FAILED, UNKNOWN }
