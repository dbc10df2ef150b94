package net.zalvitro.integrations.gtr

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.reflect.typeOf
import net.zalvitro.integrations.gtr.ws.WSConsultaConfirmacioMoviment

// GTR web-service client. The consultaConfirmacioMoviment call builds a GET or PUT request,
// as the service descriptor says, sends it and reads the reply, returning null when anything fails.
class GtrWsClient : GtrService {

    val httpClient = createHttpClient()

    override suspend fun consultaConfirmacioMoviment(
        input: WSConsultaConfirmacioMoviment.Input,
    ): WSConsultaConfirmacioMoviment.Output? {
        return try {
            // The branch is chosen from the descriptor's static method, not from the input, so
            // every call takes the same route.
            when (WSConsultaConfirmacioMoviment.method) {
                HttpMethod2.GET -> {
                    httpClient.get {
                        url(WSConsultaConfirmacioMoviment.path)
                        contentType(ContentType.Application.Json)

                        // GET carries no body, so the input's fields are encoded into the query
                        // string using its reflected type.
                        QueryParamEncoder.appendParameters(
                            this,
                            input,
                            typeOf<WSConsultaConfirmacioMoviment.Input>()
                        )
                    }.body<WSConsultaConfirmacioMoviment.Output?>()
                }

                HttpMethod2.PUT -> {
                    httpClient.put {
                        url(WSConsultaConfirmacioMoviment.path)
                        contentType(ContentType.Application.Json)

                        // PUT sends the input as the JSON body instead of query parameters.
                        setBody(input)
                    }.body<WSConsultaConfirmacioMoviment.Output>()
                }
            }
        } catch (t: Throwable) {
            // Any failure, whether network, status or decoding, is printed and turned into a null
            // result rather than rethrown.
            t.printStackTrace()
            null
        }
    }
}
