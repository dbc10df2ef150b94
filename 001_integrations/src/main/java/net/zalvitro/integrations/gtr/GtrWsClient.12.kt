package net.zalvitro.integrations.gtr

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import net.zalvitro.integrations.gtr.ws.WSConsultaAnimals
import kotlin.reflect.typeOf

public class GtrWsClient(
    val httpClient: HttpClient,
) : GtrService {
    public companion object {
        /**
         * Base URL of the API.
         */
        public val baseUrl: String = ""

        /**
         * Path to root of the API.
         */
        public val apiPath: String = ""
    }

    // Sends the consult-animals request over GET or PUT, depending on the operation, and returns
    // its output, or null when the request fails.
    @Suppress("DuplicatedCode")
    override suspend fun consultaAnimals(input: WSConsultaAnimals.Input): WSConsultaAnimals.Output? = runCatching {
        // The operation descriptor, not the caller, decides path and HTTP method, so one input
        // type can be sent either way.
        val operation = WSConsultaAnimals.instance
        val url = operation.path

        // Any exception from either branch, including decoding, is caught by runCatching, printed,
        // and turned into a null result.
        when (operation.method) {
            RequestMethod.GET -> {
                val value = httpClient.get {
                    url(url)
                    contentType(ContentType.Application.Json)
                    // GET carries no body here, so the input goes through attachInput instead of
                    // setBody.
                    attachInput(input, typeOf<WSConsultaAnimals.Input>())
                }
                // The GET branch reads a nullable Output, while PUT expects a non-null one.
                value
                    .body<WSConsultaAnimals.Output?>()
            }

            RequestMethod.PUT -> {
                val value = httpClient.put {
                    url(url)
                    contentType(ContentType.Application.Json)
                    setBody(input)
                }
                value
                    .body<WSConsultaAnimals.Output>()
            }
        }
    }
        .onFailure { it.printStackTrace() }
        .getOrNull()
}
