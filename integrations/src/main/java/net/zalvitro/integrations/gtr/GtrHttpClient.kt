package net.zalvitro.integrations.gtr

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Creates an [HttpClient] for the given engine with the standard configuration.
 *
 * @param baseUrl Base URL of the API.
 * @param engine Engine used by the client.
 * @param config Optional configuration for customizations.
 */
fun create(
    baseUrl: String,
    engine: HttpClientEngineFactory<*>,
    config: HttpClientConfig<HttpClientEngineConfig>.() -> Unit = {},
): HttpClient = HttpClient(engine) {
    // Delegates to configure so the same defaults apply whether the client is built here or
    // configured elsewhere.
    configure(baseUrl, config)
}

/**
 * Applies standard client configuration, allowing customization.
 *
 * - Sets default URL and content negotiation with JSON.
 *
 * @param baseUrl Base URL of the API.
 * @param config Configuration for customizations.
 */
fun <T : HttpClientEngineConfig> HttpClientConfig<T>.configure(
    baseUrl: String,
    config: HttpClientConfig<T>.() -> Unit,
) {
    // Every request inherits the base URL and a JSON content type unless it sets its own.
    defaultRequest {
        url(baseUrl)
        contentType(ContentType.Application.Json)
    }
    install(ContentNegotiation) {
        json(Json {
            // Omit null values and treat missing fields as null
            explicitNulls = false
            // Ignore unexpected properties
            ignoreUnknownKeys = true
        })
    }
    // Request, connect and socket timeouts
    install(HttpTimeout) {
        // Each limit is 25 seconds; a slow connect alone can use the whole request budget.
        requestTimeoutMillis = 25_000
        connectTimeoutMillis = 25_000
        socketTimeoutMillis = 25_000
    }
    // Runs last so caller customizations override the defaults above, including the timeouts and
    // default request.
    config()
}
