package net.zalvitro.integrations.core

import kotlinx.serialization.Serializable

/** SiR communications */
interface Sir {

    /** Credentials required for [Sir] operations. */
    @Serializable data class Auth(val userName: String, val password: String)

    /** Verifies that [auth] is valid. */
    suspend fun authenticate(auth: Auth): SirResponse<Boolean>

    /** Verifies that [auth] is valid for the farm denoted by [farmInfo]. */
    suspend fun verifyFarm(auth: Auth, farmInfo: FarmInfo): SirResponse<Boolean>

    /** Lists the codes available for the farm denoted by [farmInfo]. */
    suspend fun listAvailableCodes(auth: Auth, farmInfo: FarmInfo): SirResponse<List<SirAvailableCode>>

    /** Lists the animals of the farm denoted by [farmInfo]. */
    suspend fun listAnimals(auth: Auth, farmInfo: FarmInfo): SirResponse<List<SirAnimal>>

}
