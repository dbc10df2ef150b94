package net.zalvitro.models.animals

import kotlinx.serialization.Serializable

/** The species an animal or code belongs to. */
@Serializable
enum class Species { CATTLE }
