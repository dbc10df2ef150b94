/*
 * Sends CattleBreed as its code string and decodes text through CattleBreed.requireBreed.
 */
package net.zalvitro.integrations.gtr.serializers

import net.zalvitro.integrations.gtr.models.CattleBreed

object RaceSerializer : CodedSerializer<CattleBreed>("Race") {
    override fun fromCode(code: String): CattleBreed {
        return CattleBreed.requireBreed(code)
    }
}
