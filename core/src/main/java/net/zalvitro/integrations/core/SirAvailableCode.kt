/*
 * Serializable record pairing a code and an optional electronic code with a species.
 */
package net.zalvitro.integrations.core

import kotlinx.serialization.Serializable
import net.zalvitro.models.animals.Species

@Serializable
public data class SirAvailableCode(
  val code: String,
  val electronicCode: String?,
  val species: Species,
)
