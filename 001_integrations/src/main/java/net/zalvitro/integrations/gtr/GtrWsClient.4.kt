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
import net.zalvitro.integrations.gtr.ws.WSAltaGuia

class GtrWsClient constructor(
    private val httpClient: HttpClient
): GtrService {

    companion object {
        /**
         * Reading either value before it has been assigned throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var baseUrl: String
        private lateinit var apiPath: String

        fun getBaseUrl() = baseUrl
        fun getApiPath() = apiPath
    }

    override suspend fun sendAltaGuia(input: WSAltaGuia.Input): WSAltaGuia.Output? {
        return try {
            val path = WSAltaGuia.path
            val client = httpClient
            // The method is fixed per endpoint by WSAltaGuia, so only one branch ever runs for
            // this call.
            val res = when (WSAltaGuia.method) {
                WsMethod.GET -> {
                    val request = HttpRequestBuilder().apply {
                        url(path)
                        contentType(ContentType.Application.Json)
                        // GET carries no body, so the input is sent as query parameters; the KType
                        // lets the encoder read the input's declared fields.
                        QueryParamEncoder.appendParameters(this, input, typeOf<WSAltaGuia.Input>())
                        method = io.ktor.http.HttpMethod.Get
                    }
                    HttpStatement(request, client).execute().body<WSAltaGuia.Output?>()
                }
                WsMethod.PUT -> {
                    val request = HttpRequestBuilder().apply {
                        method = io.ktor.http.HttpMethod.Put
                        url(path)
                        contentType(ContentType.Application.Json)
                        setBody(input)
                    }
                    HttpStatement(request, client).execute().body<WSAltaGuia.Output>()
                }
            }
            res 
        } 
        catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }
}
