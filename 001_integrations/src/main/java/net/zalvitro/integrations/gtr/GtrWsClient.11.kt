package net.zalvitro.integrations.gtr

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlin.reflect.typeOf

import net.zalvitro.integrations.gtr.models.GtrWsResult
import net.zalvitro.integrations.gtr.ws.WSModificacioAnimal

class GtrWsClient(
    private val httpClient: HttpClient,
) : GtrService {
    companion object {
        /**
         * Only this class can assign these; reading either before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var baseUrl: String
            private set
        lateinit var apiPath: String
            private set
    }

    /**
     * Returns null whenever the request or body decoding throws; the stack trace is printed and
     * nothing is rethrown.
     */
    override suspend fun modificacioAnimal(input: WSModificacioAnimal.Input): GtrWsResult? {
        val operation = WSModificacioAnimal.operation
        // Exhaustive when over HttpMethod2 with no else branch, so adding a new HttpMethod2
        // constant makes this stop compiling until a branch is added.
        return when (operation.method) {
            HttpMethod2.PUT -> {
                try {
                    httpClient.put(operation.path) {
                        contentType(ContentType.Application.Json)
                        setBody(input)
                    }.body<GtrWsResult>()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
            }

            HttpMethod2.GET -> {
                try {
                    httpClient.get(operation.path) {
                        contentType(ContentType.Application.Json)
                        // For GET the input travels as query parameters instead of a body; the
                        // reified type tells appendParameters which properties to read.
                        appendParameters(
                            this,
                            input,
                            typeOf<WSModificacioAnimal.Input>()
                        )
                    }.body()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
            }

        }
    }
}
