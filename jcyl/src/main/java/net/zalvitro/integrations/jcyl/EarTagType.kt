/*
 * Maps each ear tag kind to the identifier the portal expects.
 */
package net.zalvitro.integrations.jcyl

enum class EarTagType(val portalId: String) {
    ELECTRONIC_EAR_TAG("04"),
    VISUAL_EAR_TAG("16"),
    GENOMIC_TEST_EAR_TAG("91"),
    ELECTRONIC_GENOMIC_TEST_EAR_TAG("93")
}
