/*
 * Routes a response by isOk(): success gets the response, failure gets errors, or an empty list.
 */
package net.zalvitro.integrations.gtr.models

fun <T> resolve(
    result: GtrWsResponse,
    onSuccess: (GtrWsResponse) -> T,
    onError: (List<GtrWsResultError>) -> T
): T {
    return when {
        result.isOk() -> onSuccess(result)
        else -> onError(result.errors.orEmpty())
    }
}
