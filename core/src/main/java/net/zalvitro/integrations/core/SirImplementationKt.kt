package net.zalvitro.integrations.core

/**
 * Member properties win over extensions, so this getter reads the enum's own userName.
 */
public val SirImplementation.userName: String
  get() = userName

// Always null.
public val noSirImplementation: Nothing? = null
