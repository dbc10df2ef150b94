package net.zalvitro.integrations.pigan

import com.fleeksoft.ksoup.Ksoup

/**
 * Parses portal HTML into domain objects with Ksoup.
 */
internal object PiganParser {
    /** The left frame's exploitation links, in the order the portal lists them. */
    fun parseExploitations(html: String): List<Exploitation> =
        Ksoup.parse(html).select("#explotaciones a").mapIndexed { index, link -> Exploitation(index, link.text().trim()) }

    /** The texts of a query result's cells. */
    fun parseCellTexts(html: String): List<String> = Ksoup.parse(html).select("table#resultado td").map { it.text().trim() }

    /** The record count the query page states, or null when it states none. */
    fun parseRecordCount(html: String): Int? =
        recordCount.find(Ksoup.parse(html).text())?.groupValues?.get(1)?.toInt()

    /**
     * Only the first "Registros: N" counts. A digit run too long for Int makes toInt throw instead
     * of giving null.
     */
    private val recordCount = Regex("Registros: (\\d+)")
}
