/*
 * Builds the JavaScript strings that the caller runs in the portal's WebView to classify the
 * current page, wait for and fill in the login form, accept the conditions screen, pick an
 * exploitation, move the main frame, fetch query results and log out. The snippets call helpers
 * such as findDoc, allDocs, allText and toBase64 that the builder's wrapper supplies. Fixed
 * scripts are built once as values, while scripts that need input are functions that embed their
 * arguments through quoteJs. Results come back as plain tokens or JSON text, and the detectPage
 * tokens match the PageState names.
 */
package net.zalvitro.integrations.jcyl

import net.zalvitro.integrations.portal.PortalScriptBuilder

/**
 * JavaScript run inside the portal pages.
 *
 * The site is built on frames, so these scripts search the top document and the nested documents,
 * and return strings so the caller can read the result back from the WebView.
 */
internal object PortalScripts {
    /**
     * Every script below is wrapped by this builder, and portalName just reuses its portalId.
     */
    val scriptBuilder = PortalScriptBuilder("jcyl")
    val portalName = scriptBuilder.portalId

    /** Wraps a snippet with the portal helpers. */
    fun wrapScript(snippet: String) = scriptBuilder.wrapScript("", snippet)

    /**
     * The checks run in order and the first match wins. Error sentences are checked before any
     * element, so a page that shows the CEA table alongside a certificate error reads as
     * CERT_ERROR. The generic Aceptar submit button is tested only after the login form and both
     * query forms. The frame URLs are tested last.
     */
    val detectPageScript = runScript(
        name = "detectPage",
        snippet = """
        const text = allText();
        if (text.includes('No ha proporcionado un certificado')) return 'CERT_ERROR';
        if (text.includes('No se permite seleccionar CEA')) return 'CEA_LOCKED';
        if (text.includes('No hay CEA en sesi')) return 'NO_CEA';
        if (text.includes('no tiene acceso a ning')) return 'NO_EXPLOITATIONS';
        if (findDoc('#tabla_CEAs')) return 'EXPLOITATIONS';
        if (findDoc('input#j_password[type="password"]')) return 'LOGIN_FORM';
        if (findDoc('#formulario #b_tipo_cea_3')) return 'ANIMALS_QUERY';
        if (findDoc('form[name="formulario"] #c_tipo_iden_id')) return 'DISTRIBUTED_CODES_QUERY';
        if (findDoc("input.agboton[type='submit'][value='Aceptar']")) return 'CONDITIONS';
        const urls = allDocs().map(d => d.location ? d.location.href : '');
        if (urls.some(u => u.includes('/cag/aplicaciones.jsp'))) return 'APP_CHOOSER';
        if (urls.some(u => u.includes('imgainicio'))) return 'CEA_HOME';
        return 'UNKNOWN';
    """.trimIndent()
    )

    /**
     * Returns 'true' only when every frame document has finished loading and the password field
     * holds focus. It returns 'false' in every other case, including when no login form exists.
     */
    val loginFormReadyScript = runScript(
        name = "loginFormReady",
        snippet = """
        const d = findDoc('input#j_password[type="password"]');
        if (!d) return 'false';
        const pw = d.querySelector('input#j_password[type="password"]');
        const loaded = allDocs().every(x => x.readyState === 'complete');
        return String(loaded && d.activeElement === pw);
    """.trimIndent()
    )

    /**
     * Returns an empty string when no login form is present. The submitted flag reads the
     * attribute that submitLoginScript sets on the field, so the caller can tell a form it already
     * filled from a freshly rendered one.
     */
    val loginFormScript = runScript(
        name = "loginForm",
        snippet = """
        const d = findDoc('input#j_password[type="password"]');
        if (!d) return '';
        const pw = d.querySelector('input#j_password[type="password"]');
        const error = d.querySelector('.errorLogin, form [role="alert"]');
        const holder = d.querySelector('.fieldUsuario');
        return JSON.stringify({
          submitted: pw.hasAttribute('data-zalvitro-submitted'),
          complete: d.readyState === 'complete',
          error: error ? error.textContent.trim() : '',
          holder: holder ? holder.textContent.trim() : '',
        });
    """.trimIndent()
    )

    /**
     * Marks the field, then sets the value and fires input and change events so the page's own
     * listeners see the password. It submits through the form's submit button if there is one,
     * otherwise through requestSubmit or submit. It returns 'SUBMITTED|' followed by the username
     * field's value, which is empty when that field is missing.
     */
    fun submitLoginScript(password: String) = runScript(
        name = "submitLogin",
        snippet = """
        const d = findDoc('input#j_password[type="password"]');
        if (!d) return 'NO_LOGIN_FORM';
        const pw = d.querySelector('input#j_password[type="password"]');
        pw.focus();
        pw.setAttribute('data-zalvitro-submitted', '1');
        pw.value = ${quoteJs(password)};
        pw.dispatchEvent(new Event('input', {bubbles: true}));
        pw.dispatchEvent(new Event('change', {bubbles: true}));
        const user = d.querySelector('#j_username');
        const form = pw.form;
        const btn = form && form.querySelector("button[type='submit'],input[type='submit']");
        if (btn) btn.click(); else if (form) (form.requestSubmit ? form.requestSubmit() : form.submit()); else return 'NO_LOGIN_FORM';
        return 'SUBMITTED|' + (user ? user.value : '');
    """.trimIndent()
    )

    /**
     * Returns NOT_FOUND when no frame shows the conditions screen.
     */
    val acceptConditionsScript = runScript(
        name = "acceptConditions",
        snippet = """
        const d = findDoc("input.agboton[type='submit'][value='Aceptar']");
        if (!d) return 'NOT_FOUND';
        d.querySelector("input.agboton[type='submit'][value='Aceptar']").click();
        return 'CLICKED';
    """.trimIndent()
    )

    /**
     * Keeps only the rows whose link text equals farmCode exactly. When a species is given, it
     * prefers a row whose id contains "_species_", otherwise it takes the first match. For
     * example, with rows "x_OV_1" and "x_BOV_2" and species "BOV", it clicks the second row.
     */
    fun clickExploitationScript(farmCode: String, species: String?) = runScript(
        name = "clickExploitation",
        snippet = """
        const d = findDoc('#tabla_CEAs');
        if (!d) return 'NO_TABLE';
        const code = ${quoteJs(farmCode)};
        const species = ${if (species == null) "null" else quoteJs(species)};
        const rows = [...d.querySelectorAll('#tabla_CEAs tbody tr.agdato')]
          .filter(r => { const a = r.querySelector('a'); return a && a.textContent.trim() === code; });
        const row = (species && rows.find(r => (r.id || '').includes('_' + species + '_'))) || rows[0];
        if (!row) return 'NOT_FOUND';
        row.querySelector('a').click();
        return 'CLICKED';
    """.trimIndent()
    )

    /** Navigates the portal's main frame to [url]. */
    fun openInMainFrameScript(url: String) = runScript(
        name = "openInMainFrame",
        snippet = """
        const f = allDocs().map(d => d.querySelector('frame[name="main"],iframe[name="main"]')).find(x => x);
        if (!f) return 'NO_MAIN_FRAME';
        f.contentWindow.location.href = ${quoteJs(url)};
        return 'NAVIGATING';
    """.trimIndent()
    )

    /**
     * Ticks the two radio options before reading the form, so FormData carries them. The form
     * action is resolved against the frame's own URL. For GET the parameters go into the query
     * string, and otherwise into a POST body, with cookies sent in both cases. The body returns as
     * base64, so binary content survives the string result.
     */
    val downloadAnimalsScript = runScript(
        name = "downloadAnimals",
        snippet = """
        const d = findDoc('#formulario #b_tipo_cea_3');
        if (!d) return JSON.stringify({error: 'NO_QUERY_FORM'});
        d.querySelector('#b_tipo_cea_3').click();
        d.querySelector('#y_presentacion_3').click();
        const form = d.querySelector('#formulario');
        const params = new URLSearchParams(new FormData(form));
        const url = new URL(form.getAttribute('action'), d.location.href);
        const method = (form.getAttribute('method') || 'get').toLowerCase();
        if (method === 'get') url.search = params.toString();
        const res = await fetch(url.toString(), method === 'get'
          ? {credentials: 'include'}
          : {credentials: 'include', method: 'POST', body: params});
        const buf = await res.arrayBuffer();
        return JSON.stringify({status: res.status, contentType: res.headers.get('content-type'), b64: toBase64(buf)});
    """.trimIndent()
    )

    /**
     * Posts the distributed codes query form for one identification type and returns the status
     * and the decoded HTML as JSON.
     */
    fun queryDistributedCodesScript(typeId: String) = runScript(
        name = "queryDistributedCodes",
        snippet = """
        const d = findDoc('form[name="formulario"] #c_tipo_iden_id');
        if (!d) return JSON.stringify({error: 'NO_QUERY_FORM'});
        const form = d.querySelector('form[name="formulario"]');
        const params = new URLSearchParams(new FormData(form));
        params.set('c_tipo_iden_id', ${quoteJs(typeId)});
        params.set('presentacion', 'PANTALLA');
        const url = new URL(form.getAttribute('action'), d.location.href);
        const res = await fetch(url.toString(), {credentials: 'include', method: 'POST', body: params});
        // res.text() always decodes UTF-8; the portal sends ISO-8859-1 ("Nº", "Página"), so use the declared charset.
        const charset = ((res.headers.get('content-type') || '').match(/charset=([^;]+)/i) || [])[1] || 'utf-8';
        let decoder;
        try { decoder = new TextDecoder(charset.trim()); } catch (e) { decoder = new TextDecoder('windows-1252'); }
        return JSON.stringify({status: res.status, html: decoder.decode(await res.arrayBuffer())});
    """.trimIndent()
    )

    /**
     * Searches every frame for an element whose whole text is DESCONECTAR and clicks the nearest
     * link or button around it, or else the one inside it.
     */
    val clickLogoutScript = runScript(
        name = "clickLogout",
        snippet = """
        for (const d of allDocs()) {
          const el = [...d.querySelectorAll('a,button,input,span,div')]
            .find(e => /^\s*DESCONECTAR\s*$/i.test(e.textContent || e.value || ''));
          if (el) { (el.closest('a,button') || el.querySelector('a,button') || el).click(); return 'CLICKED'; }
        }
        return 'NOT_FOUND';
    """.trimIndent()
    )

    /** Wraps a named JS snippet with the portal helpers. */
    private fun runScript(name: String, snippet: String): String =
        scriptBuilder.wrapScript(name, snippet)

    /**
     * Every caller-supplied value placed into a snippet, such as the password, URL, farm code and
     * type id, passes through here.
     */
    private fun quoteJs(s: String) = PortalScriptBuilder.quote(s)
}
