package net.zalvitro.integrations.portal

import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the JavaScript snippets evaluated in a portal's browser. Each script is wrapped in an async
 * function, tagged with the portal id and script name and prefixed with the shared helpers.
 */
class PortalScriptBuilder(val portalId: String) {

    /** Wraps a body in an `(async () => {…})()` with the shared helpers, tagged with the portal id and script name. */
    fun wrapScript(scriptName: String, body: String) =
        "/*$portalId:$scriptName*/ (async () => {\n$helperScript\n$body\n})()"

    /**
     * quote relies on a JSON string literal also being a valid JavaScript string literal. For
     * example, a"b\c becomes "a\"b\\c", which is then safe to splice into a script such as the
     * frameDoc call in getFrameHtml. The helpers read frames through contentDocument inside
     * try/catch, so a frame that throws is skipped and only reachable documents are walked.
     * toBase64 passes the bytes to String.fromCharCode in slices of 0x8000 (32768) elements, which
     * keeps each apply call's argument list bounded. A 100000-byte buffer therefore takes four
     * calls. The outline script caps its output: at most 8 documents, and fixed limits on frames,
     * forms, fields, ids, buttons and links. Each string is cut to a fixed length and the whole
     * JSON is sliced to 12000 characters, so the result may be truncated JSON that no longer
     * parses.
     */
    companion object {
        /** JSON string literal for interpolating a value into a script (escapes quotes/backslashes). */
        fun quote(s: String): String = JsonPrimitive(s).toString()

        /**
         * The shared helpers: the documents of the page and all its same-origin frames, document
         * lookup by selector or frame name, the page text and base64 encoding. Prepended to every
         * script.
         */
        private val helperScript = """
        const allDocs = () => {
          const docs = [document];
          const walk = (d) => {
            for (const f of d.querySelectorAll('iframe,frame')) {
              try { const cd = f.contentDocument; if (cd) { docs.push(cd); walk(cd); } } catch (e) {}
            }
          };
          walk(document);
          return docs;
        };
        const findDoc = (sel) => allDocs().find(d => d.querySelector(sel));
        const frameDoc = (name) => {
          for (const d of allDocs()) {
            const f = d.querySelector('frame[name="' + name + '"],iframe[name="' + name + '"]');
            if (f && f.contentDocument) return f.contentDocument;
          }
          return null;
        };
        const allText = () => allDocs().map(d => d.body ? d.body.innerText : '').join('\n');
        const toBase64 = (buf) => {
          const bytes = new Uint8Array(buf);
          let s = '';
          for (let i = 0; i < bytes.length; i += 0x8000) s += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
          return btoa(s);
        };
        """.trimIndent()
    }

    /**
     * A script returning a bounded JSON outline of the page and its frames: URL host and path, title,
     * frames, forms and their field names, table and element ids, buttons and links.
     */
    val pageOutline: String = wrapScript(
        "pageOutline",
        """
        const cut = (s, n) => String(s || '').slice(0, n);
        const path = (u, d) => { try { const l = new URL(u, d.location.href); return l.host + l.pathname; } catch (e) { return ''; } };
        const list = (d, sel, n, f) => Array.from(d.querySelectorAll(sel)).slice(0, n).map(f);
        const outline = allDocs().slice(0, 8).map(d => ({
          url: d.location ? path(d.location.href, d) : '',
          title: cut(d.title, 80),
          state: d.readyState,
          elements: d.getElementsByTagName('*').length,
          textLength: d.body ? d.body.innerText.length : 0,
          frames: list(d, 'iframe,frame', 12, f => ({name: cut(f.name || f.id, 40), src: path(f.getAttribute('src') || '', d)})),
          forms: list(d, 'form', 6, f => ({
            name: cut(f.getAttribute('name') || f.id, 40), action: path(f.getAttribute('action') || '', d),
            fields: list(f, 'input,select,textarea,button', 40, i => cut((i.type || i.tagName) + ':' + (i.name || i.id), 60)),
          })),
          tables: list(d, 'table[id]', 12, t => cut(t.id, 40) + ' rows=' + t.rows.length),
          ids: list(d, '[id]', 60, e => cut(e.id, 40)),
          buttons: list(d, "input[type='submit'],input[type='button'],button", 20, b => cut(b.value || b.name || b.id, 30)),
          links: list(d, 'a[href]', 30, l => path(l.getAttribute('href'), d)).filter((v, i, a) => v && a.indexOf(v) === i),
        }));
        return JSON.stringify(outline).slice(0, 12000);
        """.trimIndent()
    )

    /** A script returning the outer HTML of the frame named [name], or of the top document if none is found. */
    fun getFrameHtml(name: String): String = wrapScript(
        "frameHtml",
        """
        const d = frameDoc(${quote(name)}) || document;
        return d.documentElement.outerHTML;
        """.trimIndent()
    )
}
