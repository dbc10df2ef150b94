package net.zalvitro.integrations.gtr

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlin.reflect.typeOf
import net.zalvitro.integrations.gtr.models.GtrResponse
import net.zalvitro.integrations.gtr.ws.WSGuiaMobilitat

// Client for the GTR web services: builds each request from the operation's endpoint and
// method, sends it and reads the reply, returning null when the call fails.
class GtrWsClient(val httpClient: HttpClient) : GtrService {

    override suspend fun sendAltaGuia(input: WSGuiaMobilitat.Input): WSGuiaMobilitat.Output? {
        return executeOperation(WSGuiaMobilitat, input)
    }

    /**
     * Inline with reified types so that typeOf<I>() and body<O>() keep the real generic types at
     * runtime. Any exception while sending or decoding becomes a null result after its stack trace
     * is printed.
     */
    private suspend inline fun <reified I, reified O : GtrResponse> executeOperation(
        operation: GtrOperation<I, O>,
        input: I,
    ): O? {
        return when (operation.httpMethod) {
            // GET sends the input as request parameters and accepts an empty reply
            RequestMethod.GET -> runCatching {
                // This return exits executeOperation directly from the inlined lambda. An
                // exception thrown before it is still caught by runCatching, which yields null.
                return httpClient.prepareRequest {
                    url(operation.endpoint)
                    contentType(ContentType.Application.Json)
                    appendParameters(input, typeOf<I>())
                    method = HttpMethod.Get
                }.execute().body<O?>()
            }.onFailure { it.printStackTrace() }.getOrNull()

            // PUT sends the input as the request body and requires a reply
            RequestMethod.PUT -> runCatching {
                httpClient.prepareRequest {
                    method = HttpMethod.Put
                    url(operation.endpoint)
                    contentType(ContentType.Application.Json)
                    setBody(input)
                    method = HttpMethod.Put
                }.execute().body<O>()
            }.onFailure { it.printStackTrace() }.getOrNull()
        }
    }

    companion object {
        /**
         * Both must be assigned before they are first read, or Kotlin throws
         * UninitializedPropertyAccessException.
         */
        lateinit var baseUrl: String
        lateinit var apiPath: String
    }
}
