package net.zalvitro.integrations.gtr.errors

import net.zalvitro.integrations.gtr.models.GtrErrorCode
import net.zalvitro.integrations.gtr.models.GtrWsResultError
import net.zalvitro.integrations.gtr.ws.errors

/** How the errors a GTR answer carries map to the domain. */
object ErrorPolicy {
    /** An error the service knows, carrying its [code]. */
    data class Recoverable(val code: GtrErrorCode)

    /** Looks an error's codi up among the validation errors. */
    object MATCHER {
        /** The [Recoverable] with the error's code, or null when no validation error has it. */
        fun match(error: GtrWsResultError): Recoverable? =
            errors.firstOrNull { it.code == error.codi }?.let(::Recoverable)
    }
}
