package net.zalvitro.models.enums

import kotlinx.serialization.Serializable

/** An animal's sex. */
@Serializable
enum class Gender { MALE, FEMALE }
