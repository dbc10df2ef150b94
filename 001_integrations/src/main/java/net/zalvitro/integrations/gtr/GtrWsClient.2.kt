package net.zalvitro.integrations.gtr

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.reflect.typeOf
import net.zalvitro.integrations.gtr.models.GtrWsResult
import net.zalvitro.integrations.gtr.ws.WSEnregistramentNaixement

class GtrWsClient(private val httpClient: HttpClient) : GtrService {

    companion object {
        val baseUrl = "https://dev.snpallnew.economia.gob.es/wssnpprueba-war"

        val apiPath = "/rest/genericGetRest"
    }

    // Any failure is printed and reported as a null result.
    override suspend fun sendAltaGuia(input: WSEnregistramentNaixement.Input): GtrWsResult? {
        return try {
            val operation = WSEnregistramentNaixement
            HttpRequestBuilder().apply {
                url(operation.path)
                contentType(ContentType.Application.Json)
                when (operation.method) {
                    RequestMethod.GET -> {
                        // GET sends no body; input is flattened into query parameters using its
                        // reflected type.
                        appendParameters(input, typeOf<WSEnregistramentNaixement.Input>())
                        method = io.ktor.http.HttpMethod.Get
                    }
                    RequestMethod.PUT -> {
                        setBody(input)
                        method = io.ktor.http.HttpMethod.Put
                    }
                }
            }.let { request ->
                val statement: HttpStatement = HttpStatement(request, httpClient)
                // The statement is built from a fresh builder rather than httpClient's request
                // helpers, so the client's defaultRequest settings still apply but the URL comes
                // only from operation.path.
                val response = statement.execute()
                when (operation.method) {
                    // GET allows a null body; PUT requires one, so an empty PUT reply throws and
                    // ends as null through the catch.
                    RequestMethod.GET -> response.body<GtrWsResult?>()
                    RequestMethod.PUT -> response.body<GtrWsResult>()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }
}
