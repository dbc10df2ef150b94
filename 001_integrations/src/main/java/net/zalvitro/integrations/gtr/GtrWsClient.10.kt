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
import net.zalvitro.integrations.gtr.ws.WSModificacioDataIdentificacioAnimal

// Client for the GTR web services. The animal identification-date modification request
// is sent as GET or PUT, as its operation says, and the response body is read as a GtrWsResult.
class GtrWsClient : GtrService {

    val httpClient = HttpClient()

    companion object {
        val baseUrl = "https://gtr.example"
        val apiPath = "/ws-ws-base/ws/datawsgtr.aspx"
    }

    // ==================== modificarDataIdentificacioAnimal ====================

    override suspend fun modificarDataIdentificacioAnimal(
        input: WSModificacioDataIdentificacioAnimal.Input
    ): GtrWsResult? {
        return try {
            val operation = WSModificacioDataIdentificacioAnimal
            // The when needs no else only while RequestMethod has just GET and PUT. Adding a value
            // to it stops this from compiling until a branch is added.
            when (operation.method) {
                RequestMethod.GET -> httpClient.get(operation.path) {
                    contentType(ContentType.Application.Json)
                    // With GET the input goes out as query parameters. The type is passed
                    // explicitly so that the encoder can read the Input fields.
                    QueryParamEncoder.appendParameters(this, input, typeOf<WSModificacioDataIdentificacioAnimal.Input>())
                }.body<GtrWsResult?>()
                RequestMethod.PUT -> httpClient.put(operation.path) {
                    contentType(ContentType.Application.Json)
                    setBody(input)
                }.body<GtrWsResult>()
            }
        } catch (e: Throwable) {
            // Every failure, including a network error, a non-2xx response or a body that cannot
            // be parsed, is printed here and turned into null. Callers therefore cannot tell a
            // failed call from an empty result.
            e.printStackTrace()
            null
        }
    }
}
