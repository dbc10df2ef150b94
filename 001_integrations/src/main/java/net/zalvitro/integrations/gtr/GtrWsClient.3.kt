package net.zalvitro.integrations.gtr

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.typeOf
import net.zalvitro.integrations.gtr.models.GtrWsResult
import net.zalvitro.integrations.gtr.ws.WSEnregistramentMort

class GtrWsClient(
    private val httpClient: HttpClient,
) : GtrService {

    companion object {
        val baseUrl: String = ""
        val apiPath: String = ""
    }

    /**
     * Any Throwable from building, sending or decoding, including coroutine cancellation, is
     * printed and turned into a null result, so callers cannot tell a failed call from an empty
     * body.
     */
    override suspend fun sendMortRegistration(input: WSEnregistramentMort.Input): GtrWsResult? {
        val operation = WSEnregistramentMort.operation
        return try {
            // The HTTP verb comes from the operation descriptor, not from the caller, so one input
            // type is sent either as query parameters or as a JSON body.
            when (operation.method) {
                HttpMethod2.GET -> {
                    val builder = HttpRequestBuilder()

                    builder.url(operation.path)
                    builder.contentType(ContentType.Application.Json)
                    // For GET the input is flattened into query parameters using its reflected
                    // type.
                    builder.appendParameters(
                        input,
                        typeOf<WSEnregistramentMort.Input>()
                    )
                    builder.apply { method = HttpMethod.Get }

                    val result = httpClient.request(builder).call.bodyNullable(
                        typeInfo<GtrWsResult?>()
                    ) as GtrWsResult?
                    result
                }
                HttpMethod2.PUT -> {
                    val builder = HttpRequestBuilder()
                    builder.method = HttpMethod.Put
                    builder.url(operation.path)
                    builder.contentType(ContentType.Application.Json)
                    builder.setBody(input)

                    builder.apply { method = HttpMethod.Put }
                    // Casting to the non-null type throws when the body is empty, and the catch
                    // below then returns null.
                    httpClient.request(builder).call.bodyNullable(
                        typeInfo<GtrWsResult>()
                    ) as GtrWsResult
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }
}
