// Stands in for the PIGAN portal, which can't be reached here: a local web server with the pages its
// scripts read, each computed from the users, exploitations, animals and ear tags of pigan.json.
package net.zalvitro.stubs

import kotlinx.serialization.Serializable

/** The PIGAN portal's data: its users and their exploitations by national code. */
@Serializable
class PiganData(val users: Map<String, User>, val exploitations: Map<String, Exploitation>) {
    @Serializable
    class User(val password: String, val exploitations: List<String>)

    @Serializable
    class Exploitation(val animals: List<Animal>, val earTags: List<String>)

    @Serializable
    class Animal(val code: String, val sex: String, val birth: String)
}

/** Serves the PIGAN portal's pages on [port] of this machine (0: a free one). */
class PiganStandIn(private val data: PiganData = loadData("/pigan.json"), port: Int = 0) : PortalWebServer(port) {
    override fun route(request: PortalRequest): Reply {
        val session = request.session
        val user = session?.let { data.users.getValue(it.getValue("user")) }
        return when (request.path) {
            "/" -> html("""<h1>PIGAN</h1><a id="entrar" href="app/login">Entrar en la aplicación</a>""")
            "/app/login" -> {
                val name = request.params["usuario"]
                when {
                    request.method == "GET" -> loginForm("")
                    data.users[name]?.password == request.params["clave"] -> login(mapOf("user" to name!!), "home")
                    else -> loginForm("""<p class="error">Usuario o clave incorrectos</p>""")
                }
            }
            else -> {
                if (user == null) return redirect("login")
                val selected = data.exploitations[session["selected"]]
                when (request.path) {
                    "/app/home" -> html("""<iframe name="izquierda" src="izquierda"></iframe><iframe name="principal" src="principal"></iframe>""")
                    "/app/izquierda" -> html(
                        """<ul id="explotaciones">""" + user.exploitations.withIndex().joinToString("") { (index, code) ->
                            """<li><a href="seleccionar?indice=$index" target="principal">$code</a></li>"""
                        } + "</ul>"
                    )
                    "/app/principal" -> html("<p>Seleccione una explotación</p>")
                    "/app/seleccionar" -> {
                        val code = user.exploitations[request.params.getValue("indice").toInt()]
                        session["selected"] = code
                        html("""<p>Explotación activa: <span id="explotacion-activa">$code</span></p>""")
                    }
                    "/app/libro" -> {
                        val book = when (request.params["tipo"]) {
                            "ANIMALS" -> "crotal;sexo;nacimiento\n" + selected!!.animals.joinToString("") { "${it.code};${it.sex};${it.birth}\n" }
                            "EAR_TAGS" -> "crotal\n" + selected!!.earTags.joinToString("") { "$it\n" }
                            else -> throw NoSuchElementException("book")
                        }
                        Reply(200, "text/csv", book.toByteArray())
                    }
                    "/app/consulta" -> {
                        if (request.params["id"] != "69011") throw NoSuchElementException("query")
                        // The unused tags: those no animal wears; the page shows the first page of them.
                        val unused = selected!!.earTags - selected.animals.map { it.code }.toSet()
                        html(
                            """<table id="resultado">""" + unused.take(PAGE_SIZE).joinToString("") { "<tr><td>$it</td></tr>" } +
                                "</table><p>Registros: ${unused.size}</p>"
                        )
                    }
                    else -> throw NoSuchElementException(request.path)
                }
            }
        }
    }

    private fun loginForm(error: String) = html(
        """<form method="post" action="login">$error<input id="usuario" name="usuario"><input id="clave" name="clave" type="password">""" +
            """<button>Entrar</button></form>"""
    )

    private companion object {
        const val PAGE_SIZE = 4
    }
}
