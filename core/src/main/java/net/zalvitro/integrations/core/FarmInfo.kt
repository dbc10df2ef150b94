package net.zalvitro.integrations.core

import kotlinx.serialization.Serializable

/**
 * A farm's details that are necessary for authorization and identification.
 */
@Serializable
data class FarmInfo(val id: String, val code: String, val shortCode: String?)
