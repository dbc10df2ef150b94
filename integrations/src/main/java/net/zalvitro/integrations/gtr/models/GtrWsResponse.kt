package net.zalvitro.integrations.gtr.models

/** What every GTR answer carries: its [errors], and whether it went through. */
interface GtrWsResponse {
    /**
     * Null and an empty list both count as success in isOk.
     */
    val errors: List<GtrWsResultError>?

    /** True when the answer carries no errors. */
    fun isOk(): Boolean = errors.isNullOrEmpty()
}
