/*
 * Names an operation's relative path and HTTP method, typed by its input and output.
 */
package net.zalvitro.integrations.gtr

import net.zalvitro.integrations.gtr.models.GtrWsResponse

interface GtrOperation<IN, OUT : GtrWsResponse> {
    val path: String
    val method: GtrHttpMethod
}
