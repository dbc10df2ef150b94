/*
 * Checks the client from createClient against a MockEngine. A Farm set as the body must be sent as
 * JSON text, and an answer with a key Farm lacks must still decode.
 */
package net.zalvitro.integrations.registreexplotacionscat

import io.ktor.client.call.body
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.Serializable

class JsonHttpClientTest {
    @Serializable
    data class Farm(val code: String, val name: String? = null)

    @Test
    fun sendsJsonAndDecodesAnAnswerWithUnknownKeys() = runTest {
        var sent: TextContent? = null
        val client = createClient(MockEngine { request ->
            sent = request.body as TextContent
            respond("""{"code":"ES1","owner":"x"}""", HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
        })
        /**
         * The request sets no content type, so the JSON type checked below comes from the client
         * itself.
         */
        val farm = client.post("http://registry.test/farms") { setBody(Farm("ES1")) }.body<Farm>()
        assertEquals(ContentType.Application.Json, sent!!.contentType.withoutParameters())
        /**
         * The null name is left out of the sent text.
         */
        assertEquals("""{"code":"ES1"}""", sent.text)
        /**
         * The unknown owner key is ignored rather than failing the decoding.
         */
        assertEquals(Farm("ES1"), farm)
    }
}
