/*
 * Serializable result with nullable code, description and errors, the last overriding
 * GtrWsResponse.
 */
package net.zalvitro.integrations.gtr.models

import kotlinx.serialization.Serializable

@Serializable
data class GtrWsResult(
    val codi: String?,
    val descripcio: String?,
    override val errors: List<GtrWsResultError>?
) : GtrWsResponse
