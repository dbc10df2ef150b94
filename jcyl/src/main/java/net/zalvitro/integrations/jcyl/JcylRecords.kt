package net.zalvitro.integrations.jcyl

/** One of the user's CEAs: the portal's [id] for it (c_reg_benef), its [code] and its [species]. */
data class JcylExploitation(val id: String, val code: String, val species: String)

/** A range of codes of [kind] distributed to the CEA, from [codeFrom] to [codeTo]. */
data class JcylDistributedCode(
    val kind: EarTagType,
    val codeFrom: String,
    val codeTo: String,
    val quantity: Int,
    val distributedAt: String,
)

/** What can go wrong in a JCyL session. */
sealed class JcylPortalException(message: String) : Exception(message) {
    /**
     * page is a PageState name, "HTTP n", or a script's error text, depending on the caller.
     */
    class UnexpectedPage(val page: String, val context: String) : JcylPortalException("Unexpected page $page while $context")

    /** The portal can't be reached, or does not respond. */
    class Unreachable(val host: String) : JcylPortalException("The portal $host can't be reached")

    /**
     * action is the step's phrase, as in "Timed out logging in".
     */
    class Timeout(val action: String) : JcylPortalException("Timed out $action")

    /** The portal refused the password, with its own [message]. */
    class WrongCredentials(message: String) : JcylPortalException(message)

    /** The portal shows [page] (CERT_ERROR, CEA_LOCKED or NO_CEA) instead of the user's CEAs. */
    class Refused(val page: PageState) : JcylPortalException("The portal refuses the session: $page")
}
