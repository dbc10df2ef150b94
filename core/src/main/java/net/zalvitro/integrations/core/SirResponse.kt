package net.zalvitro.integrations.core

import kotlinx.serialization.Serializable

/** A [Sir] result: the [value], or the [error] that kept it from being had. */
@Serializable
data class SirResponse<T>(val value: T? = null, val error: String? = null)
