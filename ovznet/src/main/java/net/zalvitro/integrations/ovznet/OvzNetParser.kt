package net.zalvitro.integrations.ovznet

import com.fleeksoft.ksoup.Ksoup

/**
 * Parses portal HTML into domain objects with Ksoup.
 */
internal object OvzNetParser {
    /** The exploitations of the selector's options; the empty placeholder option is none. */
    fun parseExploitations(html: String): List<Exploitation> =
        Ksoup.parse(html).select("option").filter { it.attr("value").isNotEmpty() }
            .map { Exploitation(it.attr("value"), it.text().trim()) }

    /**
     * This is checked before parseEarTags, because a page without the table and a table without
     * rows both parse to an empty list.
     */
    fun hasEarTagTable(html: String): Boolean = Ksoup.parse(html).selectFirst("table#crotales") != null

    /** The rows of the ear tags table; the header row has no cells and is skipped. */
    fun parseEarTags(html: String): List<EarTag> =
        Ksoup.parse(html).select("table#crotales tr").mapNotNull { row ->
            val cells = row.select("td").map { it.text().trim() }
            // Only the first two cells are read, so rows with extra cells still parse. Rows with
            // fewer cells are dropped like the header.
            if (cells.size < 2) null else EarTag(cells[0], cells[1])
        }
}
