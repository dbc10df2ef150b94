/*
 * Checks PortalParser on small hand-built HTML. parseCeaList must read each agdato row as an
 * exploitation: the link text is the code, the c_reg_benef query value is the id and the next cell
 * is the species. parseRanges must accept a consistent range table, and throw UnexpectedPage when
 * the quantity does not match the span, when the page states more ranges than it shows, or when a
 * header is renamed.
 */
package net.zalvitro.integrations.jcyl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class PortalParserTest {
    /**
     * Builds an agtablaPag table from raw header and row cells; [footer] goes after the table,
     * where a total such as "1 de un total de 3" sits.
     */
    private fun table(headers: String, rows: String, footer: String = "") =
        """<table class="agtablaPag"><thead><tr>$headers</tr></thead><tbody>$rows</tbody></table>$footer"""

    /**
     * The header texts of every accepted table; the renamed-column case swaps only the middle one.
     */
    private val headers = "<th>Serie Inicial</th><th>Serie Final</th><th>Nº Ident.</th>"

    @Test
    fun parseCeaListReadsTheIdCodeAndSpeciesOfEachRow() {
        val html = """<table id="tabla_CEAs"><tbody>
            <tr class="agdato"><td><a href="sel?c_reg_benef=17&amp;x=1"> ES01 </a></td><td>BOVINO</td></tr>
            <tr class="agdato"><td><a href="sel">ES02</a></td><td>OVINO</td></tr>
            <tr><td><a href="sel?c_reg_benef=99">header</a></td></tr></tbody></table>"""
        // The link text is trimmed, and a link without c_reg_benef gives an empty id. The last row
        // lacks the agdato class, so it is left out even though its link has an id.
        assertEquals(listOf(JcylExploitation("17", "ES01", "BOVINO"), JcylExploitation("", "ES02", "OVINO")), PortalParser.parseCeaList(html))
    }

    @Test
    fun parseRangesRefusesWhatItCannotTrust() {
        val type = EarTagType.VISUAL_EAR_TAG
        // ES0100 to ES0149 counts both ends, 149 - 100 + 1 = 50, so 50 is accepted and the 49
        // below is not.
        assertEquals(
            listOf(JcylDistributedCode(type, "ES0100", "ES0149", 50, "")),
            PortalParser.parseRanges(table(headers, "<tr><td>ES0100</td><td>ES0149</td><td>50</td></tr>"), type),
        )
        // A quantity that does not match the span.
        assertFailsWith<JcylPortalException.UnexpectedPage> {
            PortalParser.parseRanges(table(headers, "<tr><td>ES0100</td><td>ES0149</td><td>49</td></tr>"), type)
        }
        // More ranges than this page shows.
        assertFailsWith<JcylPortalException.UnexpectedPage> {
            PortalParser.parseRanges(table(headers, "<tr><td>ES0100</td><td>ES0149</td><td>50</td></tr>", "<p>1 de un total de 3</p>"), type)
        }
        // A renamed column.
        assertFailsWith<JcylPortalException.UnexpectedPage> {
            PortalParser.parseRanges(table("<th>Serie Inicial</th><th>Fin</th><th>Nº Ident.</th>", "<tr><td>ES0100</td><td>ES0149</td><td>50</td></tr>"), type)
        }
    }
}
