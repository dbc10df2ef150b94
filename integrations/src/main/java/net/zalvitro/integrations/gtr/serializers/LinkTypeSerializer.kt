/*
 * Sends OwnershipType as its code string under the serial name TipusVinculacio and decodes text
 * through OwnershipType.findByCode.
 */
package net.zalvitro.integrations.gtr.serializers

import net.zalvitro.integrations.gtr.models.OwnershipType

object LinkTypeSerializer : CodedSerializer<OwnershipType>("TipusVinculacio") {
    override fun fromCode(code: String): OwnershipType {
        return OwnershipType.findByCode(code)
    }
}
