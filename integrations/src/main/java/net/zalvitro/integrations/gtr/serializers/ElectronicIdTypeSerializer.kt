/*
 * Sends ElectronicIdType as its code string and turns decoded text back into a value through
 * ElectronicIdType.fromCode.
 */
package net.zalvitro.integrations.gtr.serializers

import net.zalvitro.integrations.gtr.models.ElectronicIdType

object ElectronicIdTypeSerializer : CodedSerializer<ElectronicIdType>("GtrElectronicIdType") {
    override fun fromCode(code: String): ElectronicIdType {
        return ElectronicIdType.fromCode(code)
    }
}
