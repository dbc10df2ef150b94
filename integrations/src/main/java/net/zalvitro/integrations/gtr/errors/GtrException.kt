package net.zalvitro.integrations.gtr.errors

/** A GTR value that can't be used, such as an unknown breed code. */
class GtrException(message: String) : Exception(message)
