package net.zalvitro.integrations.gtr

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlin.reflect.typeOf
import net.zalvitro.integrations.gtr.ws.WSModificarGuiaMobilitat

class GtrWsClient(val httpClient: HttpClient) : GtrService {

    companion object {
        /**
         * The requests here go to endpoint.url, not to this address.
         */
        val baseUrl: String = "https://gtr.example/ws/WSServei?wsdl"

        val apiPath: String = "https://gtr.example/ws/WSServei"
    }

    override suspend fun modificarGuiaMobilitat(input: WSModificarGuiaMobilitat.Input): WSModificarGuiaMobilitat.Output? {
        val endpoint = WSModificarGuiaMobilitat
        // Request or decoding failures are printed and turn into a null result instead of
        // propagating to the caller.
        return when (endpoint.method) {
            // GET sends the input through the request helper and accepts an empty response body
            WsMethod.GET -> runCatching {
                // This return leaves the whole function with the decoded body, while exceptions
                // thrown before it are still caught by runCatching.
                return httpClient.get(endpoint.url) {
                    contentType(ContentType.Application.Json)
                    setInput(input, typeOf<WSModificarGuiaMobilitat.Input>())
                }.body<WSModificarGuiaMobilitat.Output?>()
            }.onFailure { it.printStackTrace() }.getOrNull()

            WsMethod.PUT -> runCatching {
                httpClient.put {
                    method = HttpMethod.Put
                    url(endpoint.url)
                    contentType(ContentType.Application.Json)
                    // The input is serialized as the JSON body, matching the content type set
                    // above.
                    setBody(input)
                }.body<WSModificarGuiaMobilitat.Output>()
            }.onFailure { it.printStackTrace() }.getOrNull()
        }
    }
}
