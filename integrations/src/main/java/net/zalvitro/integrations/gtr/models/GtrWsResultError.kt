/*
 * Deserializes an error from the keys codi and descripcio, and lets ErrorPolicy.MATCHER turn it
 * into a recoverable domain error or null.
 */
package net.zalvitro.integrations.gtr.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.errors.ErrorPolicy

@Serializable
data class GtrWsResultError(
    @SerialName("codi") val codi: String,
    @SerialName("descripcio") val descripcio: String,
) {
    fun toDomainError(): ErrorPolicy.Recoverable? = ErrorPolicy.MATCHER.match(this)

    companion object
}
