// Stands in for the GTR web services, which can't be reached here: a local HTTP server over an in-memory
// registry loaded from gtr-registry.json, answering each ws/ operation from that data and the request.
package net.zalvitro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.zalvitro.integrations.gtr.models.GtrErrorCode

/** One animal as the GTR sends it; the dates are compact (yyyyMMdd). */
@Serializable
data class GtrAnimal(
    val identificador: String,
    val dataNaixement: String,
    val sexe: String,
    val raza: String,
    val identificadorMare: String,
    val explotacioNaixement: String,
    val paisNaixement: String = "ES",
    val dataIdentificacio: String? = null,
    val dataMort: String? = null,
)

/** A farm, with who may act on it, its animals and its free identifiers. */
@Serializable
data class GtrFarm(
    val nif: String,
    val password: String,
    val animals: MutableList<GtrAnimal>,
    val freeIdentifiers: MutableList<String>,
)

/** A mobility guide from [origin] to [destination]; the dates are compact (yyyyMMddHHmm). */
data class GtrGuide(val codiRemo: String, val origin: String, val destination: String, var fields: JsonObject, var confirmed: Boolean = false)

/** The GTR's answer to a request that breaks a rule. */
class GtrRefusal(val code: GtrErrorCode) : Exception(code.description)

/** The registry the stand-in keeps in memory. */
@Serializable
class GtrRegistry(val farms: Map<String, GtrFarm>) {
    @Transient
    val guides = mutableListOf<GtrGuide>()
}

private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

/** Serves [registry] on [port] of this machine; port 0 takes a free one. */
class GtrStandIn(private val registry: GtrRegistry, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var remoCount = 0

    /** The base URL the client points at. */
    val url: String get() = "http://localhost:${server.address.port}/"

    private val operations: Map<String, (JsonObject) -> JsonElement> = mapOf(
        "WSBovi/AppJava/Bovi/WSEnregistramentNaixement" to ::registerBirth,
        "WSBovi/AppJava/Bovi/WSEnregistramentMort" to { input ->
            animalOf(input).let { (farm, animal) -> farm.animals[farm.animals.indexOf(animal)] = animal.copy(dataMort = input.str("dataMort")) }
            ok()
        },
        "WSBovi/AppJava/Bovi/WSIdentificadorsDisponibles" to { input ->
            val ids = farmOf(input, input.str("codiMO")).freeIdentifiers
            ok { put("identificadors", JsonArray(ids.map { buildJsonObject { put("identificador", it); put("identificadorElectronic", "") } })) }
        },
        "WSBovi/AppJava/Bovi/WSModificacioAnimal" to { input -> changeAnimal(input) { it.copy(sexe = input.str("sexe")) } },
        "WSBovi/AppJava/Bovi/WSModificacioDataIdentificacioAnimal" to { input ->
            changeAnimal(input) { it.copy(dataIdentificacio = input.str("dataIdentificacio")) }
        },
        "WSEnregistramentIDT/AppJava/WSConsultaAnimals" to { input ->
            val farm = farmOf(input, input.str("explotacio"))
            ok { put("identificadors", json.encodeToJsonElement(farm.animals.filter { it.dataMort == null })) }
        },
        "WSBoviGuies/AppJava/guies/WSAltaGuia" to { input ->
            val origin = input.str("explotacioOrigen")
            farmOf(input, origin)
            val guide = GtrGuide("REMO${++remoCount}", origin, input.str("explotacioDestinacio"), input)
            registry.guides += guide
            ok { put("codiRemo", guide.codiRemo) }
        },
        "WSBoviGuies/AppJava/guies/WSGuiaMobilitat" to { input ->
            val code = input.str("codiMO")
            farmOf(input, code)
            ok { put("guies", JsonArray(registry.guides.filter { it.origin == code }.map(::guia))) }
        },
        "WSBoviGuies/AppJava/guies/WSModificarGuiaMobilitat" to { input ->
            val guide = guideOf(input.str("codiRemo"))
            farmOf(input, guide.origin)
            guide.fields = JsonObject(guide.fields + input)
            ok { put("codiRemo", guide.codiRemo) }
        },
        "WSBoviGuies/AppJava/movs/WSConsultaConfirmacioMoviment" to { input ->
            val code = input.str("explotacioDestinacio")
            farmOf(input, code)
            ok { put("moviments", JsonArray(registry.guides.filter { it.destination == code && !it.confirmed }.map(::moviment))) }
        },
        "WSBoviGuies/AppJava/movs/WSConfirmacioMoviment" to { input ->
            val guide = guideOf(input.str("codiRemo"))
            val destination = farmOf(input, guide.destination)
            val origin = registry.farms.getValue(guide.origin)
            val moved = origin.animals.filter { it.identificador in guide.identifiers() }
            origin.animals -= moved.toSet()
            destination.animals += moved
            guide.confirmed = true
            ok { put("codiRemo", guide.codiRemo) }
        },
    )

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    /** Starts serving. */
    fun start() = apply { server.start() }

    /** Stops serving. */
    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val operation = operations[exchange.requestURI.path.removePrefix("/")]
        val input = if (exchange.requestMethod == "GET") {
            JsonObject(exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                val (key, value) = it.split("=", limit = 2).map { part -> URLDecoder.decode(part, Charsets.UTF_8) }
                key to JsonPrimitive(value)
            })
        } else {
            json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        }
        val (status, body) = when (operation) {
            null -> 404 to buildJsonObject { put("descripcio", "no such operation") }
            else -> 200 to try {
                synchronized(registry) { operation(input) }
            } catch (refusal: GtrRefusal) {
                buildJsonObject {
                    put("codi", refusal.code.code)
                    put("descripcio", refusal.code.description)
                    put("errors", JsonArray(listOf(buildJsonObject { put("codi", refusal.code.code); put("descripcio", refusal.code.description) })))
                }
            }
        }
        val bytes = body.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The farms the request's nif and password may act on; none is code 1. */
    private fun farmsOf(input: JsonObject): List<GtrFarm> {
        val password = input["passwordMobilitat"] ?: input["password"]
        return registry.farms.values.filter { it.nif == input.str("nif") && it.password == password?.jsonPrimitive?.content }
            .ifEmpty { throw GtrRefusal(GtrErrorCode.USER_OR_KEY) }
    }

    private fun farmOf(input: JsonObject, code: String): GtrFarm =
        registry.farms[code]?.takeIf { it in farmsOf(input) } ?: throw GtrRefusal(GtrErrorCode.USER_OR_KEY)

    private fun animalOf(input: JsonObject): Pair<GtrFarm, GtrAnimal> = farmsOf(input).firstNotNullOfOrNull { farm ->
        farm.animals.firstOrNull { it.identificador == input.str("identificador") && it.dataMort == null }?.let { farm to it }
    } ?: throw GtrRefusal(GtrErrorCode.IDENTIFIER_NOT_VALID)

    private fun changeAnimal(input: JsonObject, change: (GtrAnimal) -> GtrAnimal): JsonElement {
        val (farm, animal) = animalOf(input)
        farm.animals[farm.animals.indexOf(animal)] = change(animal)
        return ok()
    }

    private fun registerBirth(input: JsonObject): JsonElement {
        val id = input.str("identificador")
        val farm = farmsOf(input).firstOrNull { id in it.freeIdentifiers } ?: throw GtrRefusal(GtrErrorCode.IDENTIFIER_NOT_VALID)
        val code = registry.farms.entries.first { it.value === farm }.key
        val mother = input.str("identificadorMare")
        if (farm.animals.none { it.identificador == mother && it.dataMort == null }) throw GtrRefusal(GtrErrorCode.MOTHER_IDENTIFIER_NOT_VALID)
        farm.freeIdentifiers -= id
        farm.animals += GtrAnimal(
            id, input.str("dataNaixement"), input.str("sexe"), input.str("raca"), mother, code,
            dataIdentificacio = input["dataIdentificacio"]?.jsonPrimitive?.content,
        )
        return ok()
    }

    private fun guideOf(codiRemo: String) =
        registry.guides.firstOrNull { it.codiRemo == codiRemo } ?: throw GtrRefusal(GtrErrorCode.UNKNOWN)

    private fun GtrGuide.identifiers() = fields.getValue("identificadors").jsonArray.map { it.jsonPrimitive.content }

    /** A guide as WSGuiaMobilitat lists it, its dates barred (dd/MM/yyyy HH:mm). */
    private fun guia(guide: GtrGuide) = buildJsonObject {
        put("explotacioOrigen", guide.origin)
        put("remo", guide.codiRemo)
        put("explotacioDestinacio", guide.destination)
        put("numeroAnimals", guide.identifiers().size)
        listOf("nifConductor", "matricula").forEach { key -> guide.fields[key]?.let { put(key, it) } }
        put("dataSortida", barred(guide.fields.str("dataSortida")))
        put("dataArribada", barred(guide.fields.str("dataArribada")))
        put("identificadors", guide.fields.getValue("identificadors"))
    }

    /** A guide as WSConsultaConfirmacioMoviment lists it, with its animals' details. */
    private fun moviment(guide: GtrGuide) = buildJsonObject {
        listOf("dataSortida", "dataArribada", "codiAtes", "nomTransportista", "mitjaTransport", "matricula", "nifConductor", "nomConductor")
            .forEach { key -> guide.fields[key]?.let { put(key, it) } }
        put("codiRemo", guide.codiRemo)
        put("moOrigen", guide.origin)
        put("regaOrigen", guide.origin)
        put("moDestinacio", guide.destination)
        put("regaDestinacio", guide.destination)
        val animals = registry.farms.getValue(guide.origin).animals.filter { it.identificador in guide.identifiers() }
        put("identificadors", JsonArray(animals.map { animal ->
            JsonObject(json.encodeToJsonElement(animal).jsonObject.mapKeys { (key, _) -> if (key == "raza") "raca" else key })
        }))
    }

    private fun barred(compact: String) =
        "${compact.substring(6, 8)}/${compact.substring(4, 6)}/${compact.substring(0, 4)} ${compact.substring(8, 10)}:${compact.substring(10, 12)}"

    private fun ok(more: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject {
        put("codi", "0")
        put("descripcio", "OK")
        more()
    }

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
}

/** Starts the GTR stand-in on the port given as the first argument (8089 when none). */
fun main(args: Array<String>) {
    val standIn = GtrStandIn(loadData("/gtr-registry.json"), args.firstOrNull()?.toInt() ?: 8089).start()
    println("GTR stand-in serving on ${standIn.url}")
}
