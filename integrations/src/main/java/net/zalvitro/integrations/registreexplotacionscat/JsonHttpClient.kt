/*
 * Builds a Ktor client on the given engine whose requests default to a JSON content type and whose
 * bodies pass through a lenient kotlinx JSON codec.
 */
package net.zalvitro.integrations.registreexplotacionscat

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

fun createClient(engine: HttpClientEngine): HttpClient = HttpClient(engine) { configureClient() }

private fun HttpClientConfig<*>.configureClient() {
    configure()
}

/**
 * Public and generic over the engine config, so any other client setup can apply the same
 * defaults.
 */
fun <T : HttpClientEngineConfig> HttpClientConfig<T>.configure() {
    defaultRequest { configureRequest() }

    install(ContentNegotiation) {
        configureContentNegotiation()
    }
}

private fun DefaultRequest.DefaultRequestBuilder.configureRequest() {
    contentType(ContentType.Application.Json)
}

private fun ContentNegotiationConfig.configureContentNegotiation() {
    json(
        Json {
            configureJson()
        },
    )
}

private fun JsonBuilder.configureJson() {
    // Null properties are left out when encoding, and missing keys decode as null for nullable
    // properties.
    explicitNulls = false
    // Response fields that the models do not declare are skipped instead of failing decoding.
    ignoreUnknownKeys = true
}
