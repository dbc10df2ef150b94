// Stands in for the OvzNet portal, which can't be reached here: a local web server with the pages its
// scripts read, each computed from the users, exploitations, animals and ear tags of ovznet.json.
package net.zalvitro.stubs

import kotlinx.serialization.Serializable

/** The OvzNet portal's data: its users and their exploitations. */
@Serializable
class OvzNetData(val users: Map<String, User>, val exploitations: Map<String, Exploitation>) {
    @Serializable
    class User(val password: String, val exploitations: List<String>)

    @Serializable
    class Exploitation(val iban: String, val animals: List<Animal>, val earTags: List<EarTag>)

    @Serializable
    class Animal(val crotal: String, val nacimiento: String, val sexo: String)

    @Serializable
    class EarTag(val code: String, val distributedAt: String)
}

/** Serves the OvzNet portal's pages on [port] of this machine (0: a free one). */
class OvzNetStandIn(private val data: OvzNetData = loadData("/ovznet.json"), port: Int = 0) : PortalWebServer(port) {
    override fun route(request: PortalRequest): Reply {
        val session = request.session
        val user = session?.let { data.users.getValue(it.getValue("user")) }
        return when (request.path) {
            "/inicio" -> if (session == null) loginForm("") else html(
                """<p>Hay una sesión abierta.</p><form id="exitConfirm" method="post" action="salir"><button>Salir</button></form>"""
            )
            "/login" -> {
                val name = request.params["usuario"].orEmpty()
                if (data.users[name]?.password == request.params["password"]) login(mapOf("user" to name), "home")
                else loginForm("""<p class="loginError">Usuario o contraseña incorrectos</p>""")
            }
            "/salir" -> { logout(request); redirect("inicio") }
            else -> {
                if (user == null) return redirect("inicio")
                val selected = session["selected"].orEmpty()
                when (request.path) {
                    "/home" -> html(
                        """<form id="seleccion" method="post" action="seleccionar"><select id="explotacion" name="explotacion">""" +
                            """<option value="">--</option>""" +
                            user.exploitations.joinToString("") { id ->
                                """<option value="$id"${if (id == selected) " selected" else ""}>${data.exploitations.getValue(id).iban}</option>"""
                            } + "</select></form>"
                    )
                    "/seleccionar" -> {
                        session["selected"] = request.params.getValue("explotacion")
                        redirect("home")
                    }
                    "/animales.xml" -> {
                        val animals = data.exploitations.getValue(selected).animals.joinToString("") {
                            """<animal crotal="${it.crotal}" nacimiento="${it.nacimiento}" sexo="${it.sexo}"/>"""
                        }
                        Reply(200, "application/xml", """<?xml version="1.0" encoding="UTF-8"?><animales>$animals</animales>""".toByteArray())
                    }
                    "/crotales" -> {
                        val iban = request.params.getValue("iban")
                        html(user.exploitations.filter { data.exploitations.getValue(it).iban == iban }
                            .joinToString("") { """<a class="bovino" href="crotales/bovino?iban=$iban">Bovino</a>""" })
                    }
                    "/crotales/bovino" -> {
                        val id = user.exploitations.first { data.exploitations.getValue(it).iban == request.params["iban"] }
                        val exploitation = data.exploitations.getValue(id)
                        html(
                            """<p id="explotacion">${exploitation.iban}</p><table id="crotales"><tr><th>Crotal</th><th>Fecha</th></tr>""" +
                                exploitation.earTags.joinToString("") { "<tr><td>${it.code}</td><td>${it.distributedAt}</td></tr>" } + "</table>"
                        )
                    }
                    else -> throw NoSuchElementException(request.path)
                }
            }
        }
    }

    private fun loginForm(error: String) = html(
        """<form method="post" action="login">$error<input id="usuario" name="usuario"><input id="password" name="password" type="password">""" +
            """<button>Entrar</button></form>"""
    )
}
