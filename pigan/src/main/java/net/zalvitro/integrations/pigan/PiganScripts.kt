package net.zalvitro.integrations.pigan

import net.zalvitro.integrations.portal.PortalScriptBuilder
import net.zalvitro.integrations.portal.PortalScriptBuilder.Companion.quote

/**
 * JavaScript run inside the PIGAN pages. The application lives in frames: the left one lists the
 * exploitations, the main one shows the selected one.
 */
internal object PiganScripts {
    /**
     * PortalClient hands this builder to its PortalMonitor, which takes pageOutline from it for
     * failure reports.
     */
    val scriptBuilder = PortalScriptBuilder("pigan")

    /** HOME only once the left frame has loaded its list, so the list is never read half loaded. */
    val detectPageScript = scriptBuilder.wrapScript(
        "detectPage",
        """
        const login = findDoc('input#clave[type="password"]');
        if (login) return login.querySelector('.error') ? 'LOGIN_FAILED' : 'LOGIN_FORM';
        const left = frameDoc('izquierda');
        if (left && left.readyState === 'complete' && left.querySelector('#explotaciones')) return 'HOME';
        if (findDoc('a#entrar')) return 'WELCOME';
        return 'UNKNOWN';
        """.trimIndent()
    )

    /**
     * Gives back CLICKED or NOT_FOUND, and PortalClient treats anything but CLICKED as an
     * unexpected page. The click only starts navigation, so the caller waits for the next page
     * itself.
     */
    val enterApplicationScript = scriptBuilder.wrapScript(
        "enterApplication",
        """
        const d = findDoc('a#entrar');
        if (!d) return 'NOT_FOUND';
        d.querySelector('a#entrar').click();
        return 'CLICKED';
        """.trimIndent()
    )

    /**
     * Gives back SUBMITTED as soon as the form is submitted, before the next page loads, so the
     * caller must wait for the outcome. NO_LOGIN_FORM means no password field was found.
     */
    fun buildLoginScript(login: String, password: String) = scriptBuilder.wrapScript(
        "login",
        """
        const d = findDoc('input#clave[type="password"]');
        if (!d) return 'NO_LOGIN_FORM';
        d.querySelector('#usuario').value = ${quote(login)};
        const pw = d.querySelector('#clave');
        pw.value = ${quote(password)};
        pw.form.submit();
        return 'SUBMITTED';
        """.trimIndent()
    )

    /** The left frame's HTML, which PiganParser.parseExploitations reads. */
    val leftFrameHtmlScript = scriptBuilder.getFrameHtml("izquierda")

    /** Opens the exploitation at [index] in the main frame and gives back the national code it then shows. */
    fun buildSelectExploitationScript(index: Int) = scriptBuilder.wrapScript(
        "selectExploitation",
        """
        const left = frameDoc('izquierda');
        const link = left ? left.querySelectorAll('#explotaciones a')[$index] : null;
        if (!link) return 'NOT_FOUND';
        const before = frameDoc('principal');
        link.click();
        for (let i = 0; i < 100; i++) {
          await new Promise(r => setTimeout(r, 100));
          const d = frameDoc('principal');
          const shown = d && d !== before && d.readyState === 'complete' && d.querySelector('#explotacion-activa');
          if (shown) return shown.textContent.trim();
        }
        return '';
        """.trimIndent()
    )

    /** Fetches the selected exploitation's [book] with the session's cookies. */
    fun buildDownloadScript(book: ReportKind) = scriptBuilder.wrapScript(
        "download",
        """
        try {
          const res = await fetch(new URL('libro?tipo=' + ${quote(book.name)}, document.baseURI), {credentials: 'include'});
          const buf = await res.arrayBuffer();
          return JSON.stringify({status: res.status, contentType: res.headers.get('content-type'), b64: toBase64(buf)});
        } catch (e) { return JSON.stringify({error: String(e)}); }
        """.trimIndent()
    )

    /** Runs the portal's [query] for the selected exploitation and gives back its page. */
    fun buildRunQueryScript(query: Int) = scriptBuilder.wrapScript(
        "runQuery",
        """
        try {
          const res = await fetch(new URL('consulta?id=$query', document.baseURI), {credentials: 'include'});
          return JSON.stringify({status: res.status, html: await res.text()});
        } catch (e) { return JSON.stringify({error: String(e)}); }
        """.trimIndent()
    )
}
