/*
 * Serializable pairing of a race name with the integration recorded as its origin.
 */
package net.zalvitro.integrations.core

import kotlinx.serialization.Serializable

@Serializable
public data class SirRace(
  val name: String,
  val origin: SirImplementation,
)
