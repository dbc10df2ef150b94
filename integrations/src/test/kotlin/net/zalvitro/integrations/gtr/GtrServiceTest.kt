/*
 * Drives each GTR operation through the blocking GtrService over a MockEngine that records every
 * request and answers with the current status and body. Each test sets answer (and sometimes
 * status) first and calls one service method. assertSent then checks the single request's method,
 * full URL and JSON body before the decoded result is checked. PUT operations send their Input as
 * a JSON body with coded enums and compact dates. GET operations put the fields in the query
 * string.
 */
package net.zalvitro.integrations.gtr

import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import net.zalvitro.integrations.gtr.models.Aptitud
import net.zalvitro.integrations.gtr.models.CattleBreed
import net.zalvitro.integrations.gtr.models.ElectronicIdType
import net.zalvitro.integrations.gtr.models.Especie
import net.zalvitro.integrations.gtr.models.EstatArribada
import net.zalvitro.integrations.gtr.models.GtrWsResult
import net.zalvitro.integrations.gtr.models.GtrWsResultError
import net.zalvitro.integrations.gtr.models.Sexe
import net.zalvitro.integrations.gtr.models.TransportType
import net.zalvitro.integrations.gtr.service.GtrService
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

/** Each operation through the blocking GtrService, over a MockEngine that records the request. */
class GtrServiceTest {
    /**
     * Each test runs on a fresh instance of the class, so this list holds only that test's
     * requests. single() in assertSent fails if the call sent none or several.
     */
    private val requests = mutableListOf<HttpRequestData>()
    private var status = HttpStatusCode.OK
    private var answer = "{}"
    /**
     * The factory ignores the config block and returns a MockEngine, so GtrService takes it in the
     * same place the example passes CIO.
     */
    private val engine = object : HttpClientEngineFactory<HttpClientEngineConfig> {
        override fun create(block: HttpClientEngineConfig.() -> Unit) = MockEngine { request ->
            requests += request
            // answer and status are read when each request arrives, so a test must set them before
            // calling the service.
            respond(answer, status, headersOf(HttpHeaders.ContentType, "application/json"))
        }
    }
    /**
     * The base URL ends with a slash, and each operation's path is appended to it, as base + url
     * in assertSent shows.
     */
    private val service = GtrService("http://gtr.test/gtr/", engine)

    /** 2024-03-03 09:05 in Madrid. */
    private val morning = Instant.parse("2024-03-03T08:05:00Z")
    private val base = "http://gtr.test/gtr/"

    /**
     * Bodies are compared as parsed JSON, so key order and whitespace don't matter, but a missing
     * or extra key does. A null body skips the body check, which is how GET calls are checked.
     */
    private fun assertSent(method: HttpMethod, url: String, body: String? = null) {
        val request = requests.single()
        assertEquals(method, request.method)
        assertEquals(base + url, request.url.toString())
        // The cast assumes the body was serialized as text.
        body?.let { assertEquals(Json.parseToJsonElement(it), Json.parseToJsonElement((request.body as TextContent).text)) }
    }

    @Test
    fun registerBirth() {
        answer = """{"codi":"0","descripcio":"OK","errors":[]}"""
        val result = service.registerBirth(
            WSEnregistramentNaixement.Input(
                "12345678Z", "pw", "ES01", "ES00", LocalDate(2024, 3, 3), null, Sexe.Female, CattleBreed.ABONDANCE, Aptitud.MEAT,
            )
        )
        // Null fields are left out of the body and the date goes as yyyyMMdd. The enums go as
        // their codes: Female as 01, the breed as 0201 and MEAT as 02.
        assertSent(
            HttpMethod.Put, "WSBovi/AppJava/Bovi/WSEnregistramentNaixement",
            """{"nif":"12345678Z","passwordMobilitat":"pw","identificador":"ES01","identificadorMare":"ES00",
               "dataNaixement":"20240303","sexe":"01","raca":"0201","aptitud":"02"}""",
        )
        assertEquals(GtrWsResult("0", "OK", emptyList()), result)
    }

    @Test
    fun registerDeath() {
        // An answer that carries only an errors array still decodes into a result whose errors can
        // be read.
        answer = """{"errors":[{"codi":"1","descripcio":"Usuari"}]}"""
        val result = service.registerDeath(WSEnregistramentMort.Input("12345678Z", "pw", "ES01", LocalDate(2024, 4, 1)))
        assertSent(
            HttpMethod.Put, "WSBovi/AppJava/Bovi/WSEnregistramentMort",
            """{"nif":"12345678Z","passwordMobilitat":"pw","identificador":"ES01","dataMort":"20240401"}""",
        )
        assertEquals(listOf(GtrWsResultError("1", "Usuari")), result?.errors)
    }

    @Test
    fun registerGuide() {
        answer = """{"codiRemo":"R1","tipusGuia":"DST"}"""
        val result = service.registerGuide(
            WSAltaGuia.Input(
                "12345678Z", "pw", Especie.CATTLE, "MO1", "MO2", null, null, false, morning, morning, null, null,
                TransportType.TRUCK, null, null, null, true, listOf("ES01"),
            )
        )
        // Booleans go as NO and SI. The instants go as yyyyMMddHHmm in Madrid time, so the 08:05Z
        // instant is sent ending in 0905, and TRUCK goes as 04.
        assertSent(
            HttpMethod.Put, "WSBoviGuies/AppJava/guies/WSAltaGuia",
            """{"nif":"12345678Z","passwordMobilitat":"pw","especie":"01","explotacioOrigen":"MO1","explotacioDestinacio":"MO2",
               "temporal":"NO","dataSortida":"202403030905","dataArribada":"202403030905","mitjaTransport":"04",
               "mobilitat":"SI","identificadors":["ES01"]}""",
        )
        // The guide type decodes from its name DST, and fields missing from the answer come back
        // null.
        assertEquals(WSAltaGuia.Output("R1", null, WSAltaGuia.TipusGuia.DST, null, null), result)
    }

    @Test
    fun getAvailableIdentifiers() {
        answer = """{"identificadors":[{"identificador":"ES02","identificadorElectronic":""}]}"""
        val result = service.getAvailableIdentifiers(WSIdentificadorsDisponibles.Input("12345678Z", "pw", "MO1"))
        // GET operations send their fields as query parameters in the Input's order.
        assertSent(HttpMethod.Get, "WSBovi/AppJava/Bovi/WSIdentificadorsDisponibles?nif=12345678Z&passwordMobilitat=pw&codiMO=MO1")
        val identifier = result!!.identificadors!!.single()
        assertEquals("ES02", identifier.code)
        // An empty identificadorElectronic reads back as no electronic code.
        assertNull(identifier.electronicCodeOrNull)
    }

    @Test
    fun modifyMobilityGuide() {
        answer = """{"codiRemo":"R1","descripcio":"OK"}"""
        val result = service.modifyMobilityGuide(
            WSModificarGuiaMobilitat.Input(
                "12345678Z", "pw", Especie.CATTLE, "R1", morning, morning, "A1", "Trans", TransportType.SHIP, "M1", "N1", "Driver", listOf("ES01"),
            )
        )
        // SHIP goes as 05. Every field here is set, so the body carries all thirteen keys.
        assertSent(
            HttpMethod.Put, "WSBoviGuies/AppJava/guies/WSModificarGuiaMobilitat",
            """{"nif":"12345678Z","passwordMobilitat":"pw","especie":"01","codiRemo":"R1","dataSortida":"202403030905",
               "dataArribada":"202403030905","codiAtes":"A1","nomTransportista":"Trans","mitjaTransport":"05","matricula":"M1",
               "nifConductor":"N1","nomConductor":"Driver","identificadors":["ES01"]}""",
        )
        assertEquals(WSModificarGuiaMobilitat.Output("R1", "OK", null), result)
    }

    @Test
    fun queryMovementConfirmation() {
        answer = """{"moviments":[{"codiRemo":"R1","regaOrigen":"RO","moDestinacio":"MO2","regaDestinacio":"RD",
            "dataSortida":"202403030905","dataArribada":"202403030905","mitjaTransport":"04","identificadors":[
            {"identificador":"ES01","dataNaixement":"20230101","sexe":"02","raca":"0201","identificadorMare":"ES00",
             "explotacioNaixement":"MO1","paisNaixement":"ES"}]}]}"""
        val result = service.queryMovementConfirmation(WSConsultaConfirmacioMoviment.Input("12345678Z", "pw", "MO2", morning))
        // The instant in the query string takes the same compact Madrid form as it does in bodies.
        assertSent(
            HttpMethod.Get,
            "WSBoviGuies/AppJava/movs/WSConsultaConfirmacioMoviment?nif=12345678Z&passwordMobilitat=pw&explotacioDestinacio=MO2&dataSortida=202403030905",
        )
        val movement = result!!.moviments!!.single()
        // The answer has no especie, yet the movement reads CATTLE, so that field has a default.
        // Sexe 02 decodes to Male, and the compact dataArribada decodes back to the same instant.
        assertEquals(Especie.CATTLE, movement.especie)
        assertEquals(morning, movement.dataArribada)
        assertEquals(Sexe.Male, movement.identificadors.single().sexe)
    }

    @Test
    fun confirmMovement() {
        answer = """{"codiRemo":"R1"}"""
        val animal = WSConfirmacioMoviment.Input.Identificador("ES01", EstatArribada.FARMER_ARRIVED, null, null, null)
        val result = service.confirmMovement(
            WSConfirmacioMoviment.Input(
                "12345678Z", "pw", Especie.CATTLE, "R1", morning, "A1", "Trans", TransportType.TRAIN, "M1", "N1", "Driver", listOf(animal),
            )
        )
        // The animal's null arrival fields are left out of its object. FARMER_ARRIVED goes as 92
        // and TRAIN as 07.
        assertSent(
            HttpMethod.Put, "WSBoviGuies/AppJava/movs/WSConfirmacioMoviment",
            """{"nif":"12345678Z","passwordMobilitat":"pw","especie":"01","codiRemo":"R1","dataArribada":"202403030905",
               "codiAtes":"A1","nomTransportista":"Trans","mitjaTransport":"07","matricula":"M1","nifConductor":"N1",
               "nomConductor":"Driver","identificadors":[{"identificador":"ES01","estatArribada":"92"}]}""",
        )
        assertEquals("R1", result?.codiRemo)
    }

    @Test
    fun requestMobilityGuide() {
        // This answer writes its dates as dd/MM/yyyy HH:mm instead of the compact form, and they
        // still decode to the same instant in Madrid time.
        answer = """{"guies":[{"explotacioOrigen":"MO1","remo":"R1","explotacioDestinacio":"MO2","numeroAnimals":1,
            "dataSortida":"03/03/2024 09:05","dataArribada":"03/03/2024 09:05","identificadors":["ES01"]}]}"""
        val result = service.requestMobilityGuide(WSGuiaMobilitat.Input("12345678Z", "pw", "MO1", "RG1", null))
        // The null fifth input field is left out of the query string.
        assertSent(HttpMethod.Get, "WSBoviGuies/AppJava/guies/WSGuiaMobilitat?nif=12345678Z&passwordMobilitat=pw&codiMO=MO1&codiRega=RG1")
        val guide = result!!.guies!!.single()
        assertEquals("R1", guide.remo)
        assertEquals(morning, guide.dataSortida)
    }

    @Test
    fun modifyAnimalIdentificationDate() {
        answer = """{"codi":"0"}"""
        val result = service.modifyAnimalIdentificationDate(
            WSModificacioDataIdentificacioAnimal.Input("12345678Z", "pw", "ES01", LocalDate(2024, 5, 6))
        )
        assertSent(
            HttpMethod.Put, "WSBovi/AppJava/Bovi/WSModificacioDataIdentificacioAnimal",
            """{"nif":"12345678Z","passwordMobilitat":"pw","identificador":"ES01","dataIdentificacio":"20240506"}""",
        )
        assertEquals("0", result?.codi)
    }

    @Test
    fun modifyAnimal() {
        answer = """{"codi":"0"}"""
        val result = service.modifyAnimal(WSModificacioAnimal.Input("12345678Z", "pw", "ES01", Sexe.Male))
        // Male goes out as 02, the same code that decodes to Male in the movement answer.
        assertSent(
            HttpMethod.Put, "WSBovi/AppJava/Bovi/WSModificacioAnimal",
            """{"nif":"12345678Z","passwordMobilitat":"pw","identificador":"ES01","sexe":"02"}""",
        )
        assertEquals("0", result?.codi)
    }

    @Test
    fun queryAnimals() {
        answer = """{"identificadors":[{"identificador":"ES01","identificadorElectronic":"E1","tipusIdentificadorElectronic":"04",
            "dataNaixement":"20230101","sexe":"01","raza":"0201","identificadorMare":"ES00","explotacioNaixement":"MO1",
            "paisNaixement":"ES"}],"codi":"0","descripcio":"OK"}"""
        val result = service.queryAnimals(WSConsultaAnimals.Input("12345678Z", "pw", explotacio = "MO1"))
        // This operation lives under another path and sends its password as password, not
        // passwordMobilitat. tipusVinculacio=1 is sent even though the test never sets it, so it
        // comes from a default in the Input.
        assertSent(
            HttpMethod.Get, "WSEnregistramentIDT/AppJava/WSConsultaAnimals?nif=12345678Z&password=pw&tipusVinculacio=1&explotacio=MO1",
        )
        val animal = result!!.identificadors!!.single()
        // The answer names the breed raza, where the birth body sends raca. Here 0201 decodes to
        // ABONDANCE and 04 decodes to Eartag.
        assertEquals(ElectronicIdType.Eartag, animal.tipusIdentificadorElectronic)
        assertEquals(CattleBreed.ABONDANCE, animal.raza)
        assertEquals(LocalDate(2023, 1, 1), animal.dataNaixement)
    }

    @Test
    fun aFailedCallGivesNull() {
        // A 500 with an HTML body makes the call return null rather than throw, so callers must
        // expect null from every operation.
        status = HttpStatusCode.InternalServerError
        answer = "<html>down</html>"
        assertNull(service.modifyAnimal(WSModificacioAnimal.Input("12345678Z", "pw", "ES01", Sexe.Male)))
    }
}
