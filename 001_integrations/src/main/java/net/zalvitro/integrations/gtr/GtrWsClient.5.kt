package net.zalvitro.integrations.gtr

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.contentType
import net.zalvitro.integrations.gtr.ws.WSIdentificadorsDisponibles

class GtrWsClient(val httpClient: HttpClient) : GtrService {

    companion object {
        fun getBaseUrl(): String = baseUrl
        /**
         * Never assigned in this file; reading it before it is set throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var baseUrl: String

        fun getAltBaseUrl(): String = apiPath
        private lateinit var apiPath: String
    }

    /**
     * Returns null instead of throwing on any failure, including transport and deserialization
     * errors, so callers cannot tell a failed call from an absent result.
     */
    override suspend fun fetchAvailableIdentifiers(
        input: WSIdentificadorsDisponibles.Input,
    ): WSIdentificadorsDisponibles.Output? {
        val operationInstance = WSIdentificadorsDisponibles
        return try {
            // The branch is picked from the operation's declared method; the input travels as a
            // JSON body for PUT and as query parameters for GET.
            when (operationInstance.method) {
                HttpMethod.PUT -> {
                    val requestBuilder = HttpRequestBuilder().apply {
                        method = io.ktor.http.HttpMethod.Put
                        url(operationInstance.path)
                        contentType(ContentType.Application.Json)
                        setBody(input)
                    }
                    val httpStatement = HttpStatement(requestBuilder, httpClient)
                    val httpResponse = httpStatement.execute()
                    return httpResponse.body<WSIdentificadorsDisponibles.Output>()
                }

                HttpMethod.GET -> {
                    val requestBuilder = HttpRequestBuilder().apply {
                        url(operationInstance.path)
                        contentType(ContentType.Application.Json)
                        QueryParamEncoder.appendParameters(this, input)
                        method = io.ktor.http.HttpMethod.Get
                    }
                    val httpStatement = HttpStatement(requestBuilder, httpClient)
                    val httpResponse = httpStatement.execute()
                    return httpResponse.body<WSIdentificadorsDisponibles.Output?>()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        }
    }
}
