// Stands in for the JCyL ayg portal, which can't be reached here: a local web server with the pages its
// scripts read, in a frameset whose frame "main" holds them, computed from the users, CEAs, animals and
// distributed ranges of jcyl.json. The browser is taken to present the certificate of the data's "certificate" user.
package net.zalvitro.stubs

import kotlinx.serialization.Serializable

/** The JCyL portal's data: its users by NIF and whose certificate the browser presents. */
@Serializable
class JcylData(val certificate: String, val users: Map<String, User>) {
    @Serializable
    class User(val holder: String, val password: String, val ceas: List<Cea>)

    @Serializable
    class Cea(val id: String, val code: String, val species: String, val animals: List<Animal>, val ranges: List<Range>)

    @Serializable
    class Animal(val crotal: String, val sexo: String, val nacimiento: String)

    @Serializable
    class Range(val type: String, val from: String, val to: String, val quantity: Int, val date: String)
}

/** Serves the JCyL portal's pages on [port] of this machine (0: a free one). */
class JcylStandIn(private val data: JcylData = loadData("/jcyl.json"), port: Int = 0) : PortalWebServer(port) {
    override fun route(request: PortalRequest): Reply {
        val session = request.session
        val user = data.users.getValue(data.certificate)
        val cea = user.ceas.firstOrNull { it.id == session?.get("cea") }
        return when (request.path) {
            "/" -> Reply(200, "text/html; charset=UTF-8", """<html><frameset rows="*"><frame name="main" src="/inicio"></frameset></html>""".toByteArray())
            "/inicio" -> redirect(if (session == null) "/login" else "/cea")
            "/login" -> loginForm(user, "")
            "/j_security_check" ->
                if (request.params["j_password"] == user.password) login(mapOf("nif" to data.certificate), "/condiciones")
                else loginForm(user, """<div class="errorLogin">La contraseña no es correcta</div>""")
            "/logout" -> { if (session != null) logout(request); redirect("/") }
            else -> when {
                session == null -> redirect("/login")
                request.path == "/condiciones" -> sessionPage(
                    """<form method="post" action="/cea"><p>Condiciones de uso del servicio.</p><input class="agboton" type="submit" value="Aceptar"></form>"""
                )
                request.path == "/cea" -> if (user.ceas.isEmpty()) sessionPage("<p>El usuario no tiene acceso a ninguna explotación</p>") else sessionPage(
                    """<table id="tabla_CEAs"><thead><tr><th>CEA</th><th>Especie</th></tr></thead><tbody>""" +
                        user.ceas.withIndex().joinToString("") { (i, it) ->
                            """<tr class="agdato" id="fila_${it.species}_$i"><td><a href="/seleccionar?c_reg_benef=${it.id}&amp;x=1">${it.code}</a></td>""" +
                                "<td>${it.species}</td></tr>"
                        } + "</tbody></table>"
                )
                request.path == "/seleccionar" -> {
                    session["cea"] = request.params.getValue("c_reg_benef")
                    redirect("/imga/imgainicio.jsp")
                }
                cea == null -> redirect("/cea")
                else -> ceaPage(request, cea)
            }
        }
    }

    /** The pages of the selected [cea]. */
    private fun ceaPage(request: PortalRequest, cea: JcylData.Cea): Reply = when (request.path) {
        "/imga/imgainicio.jsp" -> sessionPage("<p>CEA ${cea.code}</p>")
        "/imga/apli/mora/moraanimcea0c.jsp" -> sessionPage(
            """<form id="formulario" method="post" action="moraanimcea1c.jsp">""" +
                """<input type="radio" id="b_tipo_cea_1" name="b_tipo_cea" value="1" checked><input type="radio" id="b_tipo_cea_3" name="b_tipo_cea" value="3">""" +
                """<input type="radio" id="y_presentacion_1" name="y_presentacion" value="PANTALLA" checked>""" +
                """<input type="radio" id="y_presentacion_3" name="y_presentacion" value="FICHERO"></form>"""
        )
        "/imga/apli/mora/moraanimcea1c.jsp" ->
            if (request.params["b_tipo_cea"] != "3" || request.params["y_presentacion"] != "FICHERO") html("<p>Seleccione el fichero</p>")
            else Reply(200, "text/csv", ("crotal;sexo;nacimiento\n" + cea.animals.joinToString("") { "${it.crotal};${it.sexo};${it.nacimiento}\n" }).toByteArray())
        "/imga/imgacrotrepa0c.jsp" -> sessionPage(
            """<form name="formulario" method="post" action="imgacrotrepa1c.jsp"><select id="c_tipo_iden_id" name="c_tipo_iden_id">""" +
                """<option value="04">Crotal electrónico</option><option value="16">Crotal visual</option></select></form>"""
        )
        "/imga/imgacrotrepa1c.jsp" -> {
            val ranges = cea.ranges.filter { it.type == request.params["c_tipo_iden_id"] }
            html(
                if (ranges.isEmpty()) "<p>El titular no tiene crotales repartidos de ese tipo</p>"
                else """<table class="agtablaPag"><thead><tr><th>Serie Inicial</th><th>Serie Final</th><th>Nº Ident.</th><th>F.Reparto</th></tr></thead><tbody>""" +
                    ranges.joinToString("") { "<tr><td>${it.from}</td><td>${it.to}</td><td>${it.quantity}</td><td>${it.date}</td></tr>" } +
                    "</tbody></table><p>Página 1, ${ranges.size} de un total de ${ranges.size}</p>",
                Charsets.ISO_8859_1,
            )
        }
        else -> throw NoSuchElementException(request.path)
    }

    /** A page of an open session, headed by its DESCONECTAR link. */
    private fun sessionPage(body: String) = html("""<a href="/logout" target="_top">DESCONECTAR</a>$body""")

    private fun loginForm(user: JcylData.User, error: String) = html(
        """<form method="post" action="/j_security_check">$error<span class="fieldUsuario">${user.holder}</span>""" +
            """<input id="j_username" name="j_username" value="${data.certificate}" readonly>""" +
            """<input id="j_password" name="j_password" type="password"><input type="submit" value="Entrar"></form>""" +
            "<script>document.getElementById('j_password').focus();</script>"
    )
}
