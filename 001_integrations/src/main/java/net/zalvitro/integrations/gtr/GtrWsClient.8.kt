package net.zalvitro.integrations.gtr

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.reflect.typeOf
import net.zalvitro.integrations.gtr.ws.WSConfirmacioMoviment

class GtrWsClient(
    private val httpClient: HttpClient
) : GtrService {
    companion object {

        /**
         * Both URLs are fixed once, when the companion is first touched, so GdFramework.config
         * must already hold its environment mode by then; later changes are not seen.
         */
        private val baseUrl: String =
            if (GdFramework.config.environmentMode == EnvironmentMode.PRODUCTION)
                "https://gtr.example/"
            else
                "http://localhost:8080/"

        private val apiPath: String =
            if (GdFramework.config.environmentMode == EnvironmentMode.PRODUCTION)
                "/wsdl?wsdl"
            else
                "/"

        fun getBaseUrl(): String = baseUrl
        fun getApiPath(): String = apiPath
    }

    override suspend fun confirmMovement(input: WSConfirmacioMoviment.Input): WSConfirmacioMoviment.Output? {
        val operation = WSConfirmacioMoviment.operation

        // The when has no else branch, so each new GtrHttpMethod value needs its own branch here
        // before this compiles.
        return when (operation.method) {
            GtrHttpMethod.GET -> {
                // Any failure in sending or decoding is printed and turned into null, so callers
                // cannot tell a failed call from an empty answer.
                runCatching {
                    httpClient.get(operation.url) {
                        contentType(ContentType.Application.Json)
                        // GET requests carry the input through encodeInput instead of a body
                        encodeInput(input, typeOf<WSConfirmacioMoviment.Input>())
                    }.body<WSConfirmacioMoviment.Output?>()
                }
                    .onFailure {
                        it.printStackTrace()
                    }
                    .getOrNull()
            }
            GtrHttpMethod.PUT -> {
                runCatching {
                    httpClient.put(operation.url) {
                        contentType(ContentType.Application.Json)
                        // PUT sends the input as a JSON body.
                        setBody(input)
                    }.body<WSConfirmacioMoviment.Output>()
                }
                    .onFailure {
                        it.printStackTrace()
                    }
                    .getOrNull()
            }
        }
    }
}
