/*
 * Sends Sexe as its code string and decodes text through Sexe.fromCode.
 */
package net.zalvitro.integrations.gtr.serializers

import net.zalvitro.integrations.gtr.models.Sexe

object GenderSerializer : CodedSerializer<Sexe>("Gender") {
    override fun fromCode(code: String): Sexe {
        return Sexe.fromCode(code)
    }
}
