/*
 * Implements GtrService on top of a Ktor HttpClient, with one public method per web-service
 * operation. Each method reads the operation object's path and method, and sends a GET that passes
 * the input through appendParameters or a PUT that carries the input as a JSON body. It then
 * decodes the reply into that operation's result type. Every public method catches any Throwable,
 * prints its stack trace and returns null, so a caller sees null alike for a send failure, a
 * decode failure or a missing body. The only state the methods share is the injected httpClient,
 * so calls need no particular order. The generic helpers are inline with reified type parameters,
 * so typeOf and body see the concrete input and output types at each call site.
 */
package net.zalvitro.integrations.gtr

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.typeOf
import net.zalvitro.integrations.gtr.models.GtrWsResponse
import net.zalvitro.integrations.gtr.models.GtrWsResult
import net.zalvitro.integrations.gtr.ws.WSAltaGuia
import net.zalvitro.integrations.gtr.ws.WSConfirmacioMoviment
import net.zalvitro.integrations.gtr.ws.WSConsultaAnimals
import net.zalvitro.integrations.gtr.ws.WSConsultaConfirmacioMoviment
import net.zalvitro.integrations.gtr.ws.WSEnregistramentMort
import net.zalvitro.integrations.gtr.ws.WSEnregistramentNaixement
import net.zalvitro.integrations.gtr.ws.WSGuiaMobilitat
import net.zalvitro.integrations.gtr.ws.WSIdentificadorsDisponibles
import net.zalvitro.integrations.gtr.ws.WSModificacioAnimal
import net.zalvitro.integrations.gtr.ws.WSModificacioDataIdentificacioAnimal
import net.zalvitro.integrations.gtr.ws.WSModificarGuiaMobilitat

// Holds the HTTP client and the base URL constants, and the private generic helpers
// that run GET and PUT requests and return the decoded result or null on failure.
class GtrWsClient(val httpClient: HttpClient) : GtrService {

    private suspend inline fun <reified I : Any, reified O : GtrWsResponse> request(
        operation: GtrOperation<I, O>,
        input: I
    ): O? {
        // The when is used as an expression, so it has to cover every GtrHttpMethod value. Adding a
        // new method means adding a branch here.
        return when (operation.method) {

            GtrHttpMethod.GET -> {
                try {
                    val response = httpClient.get {
                        url(operation.path)
                        contentType(ContentType.Application.Json)
                        appendParameters(input, typeOf<I>())
                    }
                    // Asking for O? lets a decoded null pass straight through as the result
                    // instead of failing a cast to O.
                    response.body<O?>()
                } catch (e: Throwable) {
                    // The stack trace goes to standard error. Nothing is rethrown, so the caller
                    // gets null with no detail about what failed.
                    e.printStackTrace()
                    null
                }
            }

            GtrHttpMethod.PUT -> {
                try {
                    val response = httpClient.put {
                        url(operation.path)
                        contentType(ContentType.Application.Json)
                        setBody(input)
                    }
                    // Asking for the non-null O means a body that decodes to null fails the cast
                    // inside body(). That failure lands in the catch below and also ends as null.
                    response.body<O>()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    /**
     * Does the same as the PUT branch of request but never looks at operation.method, so it sends
     * a PUT whatever the operation declares.
     */
    private suspend inline fun <reified I : Any, reified O : GtrWsResponse> putRequest(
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

    /**
     * Does the same as the GET branch of request but never looks at operation.method, so it always
     * sends a GET.
     */
    private suspend inline fun <reified I : Any, reified O : GtrWsResponse> getRequest(
        operation: GtrOperation<I, O>,
        input: I
    ): O? {
        return try {
            val response = httpClient.get {
                url(operation.path)
                contentType(ContentType.Application.Json)
                appendParameters(input, typeOf<I>())
            }
            response.body<O?>()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    // Any failure is printed and reported as a null result.
    override suspend fun registerBirth(input: WSEnregistramentNaixement.Input): GtrWsResult? {
        // The request is assembled by hand on an HttpRequestBuilder. Setting url, contentType and
        // method in any order gives the same request, because the builder is only read when the
        // statement runs.
        return try {
            val operation = WSEnregistramentNaixement
            HttpRequestBuilder().apply {
                url(operation.path)
                contentType(ContentType.Application.Json)
                // The same operation.method is checked twice: here to decide where the input goes
                // and which verb to use, and again below to pick the decode type. Both checks must
                // stay in step.
                when (operation.method) {
                    GtrHttpMethod.GET -> {
                        appendParameters(input, typeOf<WSEnregistramentNaixement.Input>())
                        method = io.ktor.http.HttpMethod.Get
                    }
                    GtrHttpMethod.PUT -> {
                        setBody(input)
                        method = io.ktor.http.HttpMethod.Put
                    }
                }
            }.let { request ->
                val statement: HttpStatement = HttpStatement(request, httpClient)
                // Running the HttpStatement sends the request and reads the response before body()
                // is called.
                val response = statement.execute()
                when (operation.method) {
                    // The GET path accepts a null result and the PUT path requires one, the same
                    // split that the generic helpers make.
                    GtrHttpMethod.GET -> response.body<GtrWsResult?>()
                    GtrHttpMethod.PUT -> response.body<GtrWsResult>()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun registerDeath(input: WSEnregistramentMort.Input): GtrWsResult? {
        // The operation is taken outside the try because reading an object reference cannot fail.
        // Only the request and the decode are guarded.
        val operation = WSEnregistramentMort
        return try {
            when (operation.method) {
                GtrHttpMethod.GET -> {
                    val builder = HttpRequestBuilder()

                    builder.url(operation.path)
                    builder.contentType(ContentType.Application.Json)
                    builder.appendParameters(
                        input,
                        typeOf<WSEnregistramentMort.Input>()
                    )
                    builder.method = HttpMethod.Get

                    // bodyNullable returns Any?, so the result is cast back. The typeInfo passed
                    // in decides what the body is decoded into, and the cast has to name the same
                    // type.
                    httpClient.request(builder).call.bodyNullable(
                        typeInfo<GtrWsResult?>()
                    ) as GtrWsResult?
                }
                GtrHttpMethod.PUT -> {
                    val builder = HttpRequestBuilder()
                    builder.method = HttpMethod.Put
                    builder.url(operation.path)
                    builder.contentType(ContentType.Application.Json)
                    builder.setBody(input)

                    // Casting to the non-null GtrWsResult throws if bodyNullable produced null.
                    // The catch below then turns that into a null return.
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

    /**
     * Path and client are copied into locals before the when. Each branch then builds its own
     * HttpRequestBuilder and runs it through an HttpStatement, as registerBirth does.
     */
    override suspend fun sendAltaGuia(input: WSAltaGuia.Input): WSAltaGuia.Output? {
        return try {
            val path = WSAltaGuia.path
            val client = httpClient
            when (WSAltaGuia.method) {
                GtrHttpMethod.GET -> {
                    val request = HttpRequestBuilder().apply {
                        url(path)
                        contentType(ContentType.Application.Json)
                        appendParameters(input, typeOf<WSAltaGuia.Input>())
                        method = io.ktor.http.HttpMethod.Get
                    }
                    // execute() and body() are chained, so the response is never held in a named
                    // variable.
                    HttpStatement(request, client).execute().body<WSAltaGuia.Output?>()
                }
                GtrHttpMethod.PUT -> {
                    val request = HttpRequestBuilder().apply {
                        method = io.ktor.http.HttpMethod.Put
                        url(path)
                        contentType(ContentType.Application.Json)
                        setBody(input)
                    }
                    HttpStatement(request, client).execute().body<WSAltaGuia.Output>()
                }
            }
        } 
        catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Inside the try each branch ends with its own return, which leaves the function at once. The
     * catch also returns explicitly, so the value of the try expression itself is never used.
     */
    override suspend fun getAvailableIdentifiers(
        input: WSIdentificadorsDisponibles.Input,
    ): WSIdentificadorsDisponibles.Output? {
        val operationInstance = WSIdentificadorsDisponibles
        return try {
            when (operationInstance.method) {
                // The PUT branch is written before GET. The order of when branches does not change
                // which branch runs, because exactly one constant matches.
                GtrHttpMethod.PUT -> {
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

                GtrHttpMethod.GET -> {
                    val requestBuilder = HttpRequestBuilder().apply {
                        url(operationInstance.path)
                        contentType(ContentType.Application.Json)
                        appendParameters(input, typeOf<WSIdentificadorsDisponibles.Input>())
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

    override suspend fun modifyGuiaMobilitat(input: WSModificarGuiaMobilitat.Input): WSModificarGuiaMobilitat.Output? {
        val endpoint = WSModificarGuiaMobilitat
        // There is no surrounding try here. Each branch handles failure on its own through
        // runCatching, onFailure and getOrNull.
        return when (endpoint.method) {
            // GET sends the input through the request helper and accepts an empty response body
            GtrHttpMethod.GET -> runCatching {
                // runCatching is inline, so this return leaves modifyGuiaMobilitat directly on
                // success. On failure the exception is captured instead, and the chain below
                // prints it and yields null.
                return httpClient.get(endpoint.path) {
                    contentType(ContentType.Application.Json)
                    appendParameters(input, typeOf<WSModificarGuiaMobilitat.Input>())
                }.body<WSModificarGuiaMobilitat.Output?>()
            }.onFailure { it.printStackTrace() }.getOrNull()

            // Here the PUT result is the lambda's value, so on success getOrNull hands back the
            // decoded output.
            GtrHttpMethod.PUT -> runCatching {
                httpClient.put {
                    url(endpoint.path)
                    contentType(ContentType.Application.Json)
                    setBody(input)
                }.body<WSModificarGuiaMobilitat.Output>()
            }.onFailure { it.printStackTrace() }.getOrNull()
        }
    }

    // GTR web-service client. The queryConfirmacioMoviment call builds a GET or PUT request,
    // as the service descriptor says, sends it and reads the reply, returning null when anything fails.
    override suspend fun queryConfirmacioMoviment(
        input: WSConsultaConfirmacioMoviment.Input,
    ): WSConsultaConfirmacioMoviment.Output? {
        return try {
            // The operation object is read directly in the when and in both builders, with no
            // local copy.
            when (WSConsultaConfirmacioMoviment.method) {
                GtrHttpMethod.GET -> {
                    httpClient.get {
                        url(WSConsultaConfirmacioMoviment.path)
                        contentType(ContentType.Application.Json)

                        appendParameters(
                            input,
                            typeOf<WSConsultaConfirmacioMoviment.Input>()
                        )
                    }.body<WSConsultaConfirmacioMoviment.Output?>()
                }

                GtrHttpMethod.PUT -> {
                    httpClient.put {
                        url(WSConsultaConfirmacioMoviment.path)
                        contentType(ContentType.Application.Json)

                        // setBody stores the typed input for serialization when the request is
                        // sent. If the client cannot serialize it, the send throws and the method
                        // returns null.
                        setBody(input)
                    }.body<WSConsultaConfirmacioMoviment.Output>()
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    override suspend fun confirmMoviment(input: WSConfirmacioMoviment.Input): WSConfirmacioMoviment.Output? {
        val operation = WSConfirmacioMoviment

        // Each branch wraps its own call in runCatching, so a failure in either verb prints its
        // stack trace and gives null.
        return when (operation.method) {
            GtrHttpMethod.GET -> {
                runCatching {
                    // This get overload sets the URL from the string before the block runs, so the
                    // block only adds the content type and the parameters.
                    httpClient.get(operation.path) {
                        contentType(ContentType.Application.Json)
                        // GET requests carry the input through appendParameters instead of a body
                        appendParameters(input, typeOf<WSConfirmacioMoviment.Input>())
                    }.body<WSConfirmacioMoviment.Output?>()
                }
                    .onFailure {
                        it.printStackTrace()
                    }
                    .getOrNull()
            }
            GtrHttpMethod.PUT -> {
                runCatching {
                    // Same overload pattern for PUT: the path is given up front and the block
                    // supplies the header and the body.
                    httpClient.put(operation.path) {
                        contentType(ContentType.Application.Json)
                        setBody(input)
                    }.body<WSConfirmacioMoviment.Output>()
                }
                    .onFailure {
                        it.printStackTrace()
                    }
                    .getOrNull()
            }
        }
    }

    // Client for the GTR web services: builds each request from the operation's endpoint and
    // method, sends it and reads the reply, returning null when the call fails.
    override suspend fun getGuiaMobilitat(input: WSGuiaMobilitat.Input): WSGuiaMobilitat.Output? {
        return executeOperation(WSGuiaMobilitat, input)
    }

    /**
     * prepareRequest builds an HttpStatement without sending anything, and only execute() performs
     * the call. Each branch sets the verb itself on the builder.
     */
    private suspend inline fun <reified I : Any, reified O : GtrWsResponse> executeOperation(
        operation: GtrOperation<I, O>,
        input: I,
    ): O? {
        return when (operation.method) {
            // GET sends the input as request parameters and accepts an empty reply
            GtrHttpMethod.GET -> runCatching {
                // Because runCatching is inline, this return exits executeOperation with the
                // decoded value. The onFailure and getOrNull chain is only reached when the
                // request or the decode throws.
                return httpClient.prepareRequest {
                    url(operation.path)
                    contentType(ContentType.Application.Json)
                    appendParameters(input, typeOf<I>())
                    method = HttpMethod.Get
                }.execute().body<O?>()
            }.onFailure { it.printStackTrace() }.getOrNull()

            // PUT sends the input as the request body and requires a reply
            GtrHttpMethod.PUT -> runCatching {
                // Here the lambda's value feeds runCatching, so the PUT result comes back through
                // getOrNull rather than a direct return.
                httpClient.prepareRequest {
                    method = HttpMethod.Put
                    url(operation.path)
                    contentType(ContentType.Application.Json)
                    setBody(input)
                }.execute().body<O>()
            }.onFailure { it.printStackTrace() }.getOrNull()
        }
    }

    // Client for the GTR web services. The animal identification-date modification request
    // is sent as GET or PUT, as its operation says, and the response body is read as a GtrWsResult.
    override suspend fun modifyIdentificationDate(
        input: WSModificacioDataIdentificacioAnimal.Input
    ): GtrWsResult? {
        return try {
            // Taking the operation inside the try has no effect on failure handling, because only
            // the HTTP calls can throw.
            val operation = WSModificacioDataIdentificacioAnimal
            // The when needs no else only while GtrHttpMethod has just GET and PUT. Adding a value
            // to it stops this from compiling until a branch is added.
            when (operation.method) {
                GtrHttpMethod.GET -> httpClient.get(operation.path) {
                    contentType(ContentType.Application.Json)
                    appendParameters(input, typeOf<WSModificacioDataIdentificacioAnimal.Input>())
                }.body<GtrWsResult?>()
                // A reply that decodes to null fails the non-null cast in body() and is caught, so
                // callers still get null.
                GtrHttpMethod.PUT -> httpClient.put(operation.path) {
                    contentType(ContentType.Application.Json)
                    setBody(input)
                }.body<GtrWsResult>()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun modifyAnimal(input: WSModificacioAnimal.Input): GtrWsResult? {
        val operation = WSModificacioAnimal
        // Exhaustive when over GtrHttpMethod with no else branch, so adding a new GtrHttpMethod
        // constant makes this stop compiling until a branch is added.
        return when (operation.method) {
            // Each branch has its own try/catch rather than one around the when. Either verb still
            // prints the stack trace and gives null on failure.
            GtrHttpMethod.PUT -> {
                try {
                    httpClient.put(operation.path) {
                        contentType(ContentType.Application.Json)
                        setBody(input)
                    }.body<GtrWsResult>()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
            }

            GtrHttpMethod.GET -> {
                try {
                    // The type argument of body() below is inferred from the expected result of
                    // the try, which is the GtrWsResult? return type, so the GET branch decodes as
                    // a nullable GtrWsResult.
                    httpClient.get(operation.path) {
                        contentType(ContentType.Application.Json)
                        appendParameters(
                            input,
                            typeOf<WSModificacioAnimal.Input>()
                        )
                    }.body()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
            }

        }
    }

    // Sends the consult-animals request over GET or PUT, depending on the operation, and returns
    // its output, or null when the request fails.
    @Suppress("DuplicatedCode")
    override suspend fun queryAnimals(input: WSConsultaAnimals.Input): WSConsultaAnimals.Output? = runCatching {
        // runCatching wraps the whole body, so any failure, including one when reading the
        // operation, is printed by onFailure and becomes null through getOrNull.
        val operation = WSConsultaAnimals
        // The local named url holds a String. Inside the builder, url(url) still calls the
        // builder's url function with that string as its argument.
        val url = operation.path

        when (operation.method) {
            GtrHttpMethod.GET -> {
                httpClient.get {
                    url(url)
                    contentType(ContentType.Application.Json)
                    // GET carries no body here, so the input goes through appendParameters instead of
                    // setBody.
                    appendParameters(input, typeOf<WSConsultaAnimals.Input>())
                }.body<WSConsultaAnimals.Output?>()
            }

            // The PUT branch decodes the non-null output type, so an empty decoded body throws
            // inside runCatching and ends as null.
            GtrHttpMethod.PUT -> {
                httpClient.put {
                    url(url)
                    contentType(ContentType.Application.Json)
                    setBody(input)
                }.body<WSConsultaAnimals.Output>()
            }
        }
    }
        .onFailure { it.printStackTrace() }
        .getOrNull()

    /**
     * The two constants are plain vals on the companion, so they are created once when it is first
     * loaded and shared by every GtrWsClient.
     */
    companion object {
        // The value is joined from two string literals at that first load.
        val baseUrl = "https://preproduccio" + ".aplicacions.agricultura.gencat.cat/gtr/"
        val apiPath = "https://aplicacions.agricultura.gencat.cat/gtr/"
    }
}
