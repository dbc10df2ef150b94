package net.zalvitro.integrations.gtr

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import net.zalvitro.integrations.gtr.models.GtrWsResult2

// Holds the HTTP client and the base URL constants, and the private generic helpers
// that run GET and PUT requests and return the decoded result or null on failure.
class GtrWsClient(val httpClient: HttpClient) : GtrService {

    private suspend inline fun <reified I, reified O : GtrWsResult2> request(
        operation: GtrOperation<I, O>,
        input: I
    ): O? {
        // The when is used as an expression, so it has to cover every HttpMethod2 value. Adding a
        // new method means adding a branch here.
        return when (operation.method) {

            HttpMethod2.GET -> {
                try {
                    val response = httpClient.get {
                        url(operation.path)
                        contentType(ContentType.Application.Json)
                        // For GET, the input goes into the query string rather than a body. The
                        // JSON content type still gets set.
                        QueryParamEncoder.appendParameters(this, input)
                    }
                    response.body<O?>()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
            }

            HttpMethod2.PUT -> {
                try {
                    val response = httpClient.put {
                        url(operation.path)
                        contentType(ContentType.Application.Json)
                        // For PUT, the input is serialized as the JSON body.
                        setBody(input)
                    }
                    response.body<O>()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    private suspend inline fun <reified I, reified O : GtrWsResult2> putRequest(
        operation: GtrOperation<I, O>,
        input: I
    ): O? {
        return try {
            val response = httpClient.put {
                url(operation.path)
                contentType(ContentType.Application.Json)
                setBody(input)
            }
            response.body<O>()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private suspend inline fun <reified I, reified O : GtrWsResult2> getRequest(
        operation: GtrOperation<I, O>,
        input: I
    ): O? {
        return try {
            val response = httpClient.get {
                url(operation.path)
                contentType(ContentType.Application.Json)
                QueryParamEncoder.appendParameters(this, input)
            }
            response.body<O?>()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        val baseUrl = "https://preproduccio" + ".aplicacions.agricultura.gencat.cat/gtr/"
        val apiPath = "https://aplicacions.agricultura.gencat.cat/gtr/"
    }
}
