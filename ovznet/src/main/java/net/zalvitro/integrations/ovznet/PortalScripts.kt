package net.zalvitro.integrations.ovznet

import net.zalvitro.integrations.portal.PortalScriptBuilder
import net.zalvitro.integrations.portal.PortalScriptBuilder.Companion.quote

/**
 * JavaScript run inside the OvzNet portal pages; each returns a string that OvzNetPortal compares or
 * reads.
 */
internal object PortalScripts {
    val scriptBuilder = PortalScriptBuilder("ovznet")

    /** Error texts come before the login form check, since the failed-login page holds the form too. */
    val detectPageScript = scriptBuilder.wrapScript(
        "detectPage",
        """
        if (findDoc('#exitConfirm')) return 'EXIT_CONFIRM';
        const login = findDoc('input#password[type="password"]');
        if (login) return login.querySelector('.loginError') ? 'LOGIN_FAILED' : 'LOGIN_FORM';
        if (findDoc('select#explotacion')) return 'HOME';
        return 'UNKNOWN';
        """.trimIndent()
    )

    fun buildLoginScript(user: String, password: String) = scriptBuilder.wrapScript(
        "login",
        """
        const d = findDoc('input#password[type="password"]');
        if (!d) return 'NO_LOGIN_FORM';
        d.querySelector('#usuario').value = ${quote(user)};
        const pw = d.querySelector('#password');
        pw.value = ${quote(password)};
        pw.form.submit();
        return 'SUBMITTED';
        """.trimIndent()
    )

    /** The exploitation selector's HTML, which OvzNetParser.parseExploitations reads. */
    val exploitationOptionsScript = scriptBuilder.wrapScript(
        "exploitationOptions",
        """
        const d = findDoc('select#explotacion');
        return d ? d.querySelector('select#explotacion').outerHTML : '';
        """.trimIndent()
    )

    /** Marks the page as leaving, so selectedExploitationScript does not read the old selection. */
    fun buildSelectExploitationScript(id: String) = scriptBuilder.wrapScript(
        "selectExploitation",
        """
        const d = findDoc('select#explotacion');
        if (!d) return 'NO_SELECTOR';
        const select = d.querySelector('select#explotacion');
        const id = ${quote(id)};
        if (![...select.options].some(o => o.value === id)) return 'NOT_FOUND';
        select.value = id;
        d.defaultView.ovznetLeaving = true;
        select.form.submit();
        return 'CHANGED';
        """.trimIndent()
    )

    val selectedExploitationScript = scriptBuilder.wrapScript(
        "selectedExploitation",
        """
        const d = findDoc('select#explotacion');
        if (!d) return '';
        if (d.defaultView.ovznetLeaving) return 'LEAVING';
        return d.querySelector('select#explotacion').value;
        """.trimIndent()
    )

    val confirmExitScript = scriptBuilder.wrapScript(
        "confirmExit",
        """
        const d = findDoc('#exitConfirm');
        if (!d) return 'NOT_FOUND';
        d.querySelector('#exitConfirm').submit();
        return 'CONFIRMED';
        """.trimIndent()
    )

    /** The selected exploitation's animals, fetched with the session's cookies. */
    val downloadAnimalsXmlScript = scriptBuilder.wrapScript(
        "downloadAnimalsXml",
        """
        try {
          const res = await fetch(new URL('animales.xml', document.baseURI), {credentials: 'include'});
          return JSON.stringify({status: res.status, xml: await res.text()});
        } catch (e) { return JSON.stringify({error: String(e)}); }
        """.trimIndent()
    )

    /**
     * Searches the ear tags distributed to [iban], then opens the one bovine result; links counts the
     * bovine results and farmShown tells whether the opened page is [iban]'s.
     */
    fun buildDistributedEarTagsScript(iban: String) = scriptBuilder.wrapScript(
        "distributedEarTags",
        """
        try {
          const iban = ${quote(iban)};
          const search = await fetch(new URL('crotales?iban=' + encodeURIComponent(iban), document.baseURI), {credentials: 'include'});
          const found = new DOMParser().parseFromString(await search.text(), 'text/html');
          const links = [...found.querySelectorAll('a.bovino')];
          if (search.status !== 200 || links.length !== 1) {
            return JSON.stringify({status: search.status, links: links.length, farmShown: false, html: ''});
          }
          const res = await fetch(new URL(links[0].getAttribute('href'), search.url), {credentials: 'include'});
          const html = await res.text();
          const farm = new DOMParser().parseFromString(html, 'text/html').querySelector('#explotacion');
          return JSON.stringify({status: res.status, links: 1, farmShown: !!farm && farm.textContent.trim() === iban, html});
        } catch (e) { return JSON.stringify({error: String(e)}); }
        """.trimIndent()
    )
}
