package net.zalvitro.integrations.jcyl

import com.fleeksoft.ksoup.Ksoup

/**
 * Parses portal HTML into domain objects with Ksoup.
 */
internal object PortalParser {
    fun parseCeaList(html: String): List<JcylExploitation> {
        val doc = Ksoup.parse(html)
        return doc.select("#tabla_CEAs tbody tr.agdato").mapNotNull { row ->
            val a = row.selectFirst("td:first-child a") ?: return@mapNotNull null
            // An href without c_reg_benef yields an empty id rather than dropping the row.
            val id = benefRegex.find(a.attr("href"))?.groupValues?.get(1).orEmpty()
            val code = a.text().trim()
            val species = row.selectFirst("td:nth-child(2)")?.text()?.trim().orEmpty()
            JcylExploitation(id, code, species)
        }
    }

    /**
     * Parses the distributed codes result table into ranges of the given [type].
     */
    fun parseRanges(html: String, type: EarTagType): List<JcylDistributedCode> {
        val doc = Ksoup.parse(html)
        val table = doc.selectFirst("table.agtablaPag")
        // No table is expected only on the portal's own "nothing distributed" page.
        if (table == null) {
            // A missing table only means "zero codes" when the portal says so itself; anything
            // else is a page the parser does not understand.
            if (doc.text().contains(NO_TAGS_MESSAGE)) return emptyList()
            throw parseError("no table")
        }

        // Columns are found by header text, so a reordered table still parses; a renamed header
        // fails loudly.
        val headers = table.select("thead th").map { it.text().trim() }
        val fromCol = findColumn(headers, "Serie Inicial")
        val toCol = findColumn(headers, "Serie Final")
        val countCol = findColumn(headers, "Nº Ident.")
        // The date column may be absent; rows then get an empty distributedAt instead of an error.
        val dateCol = headers.indexOf("F.Reparto") // optional

        // Any malformed row aborts the whole parse, so a partial list is never returned.
        val ranges = table.select("tbody tr").map { row ->
            val cells = row.select("td").map { it.text().trim() }
            val range = JcylDistributedCode(
                kind = type,
                codeFrom = cells.getOrNull(fromCol) ?: throw shortRowError(cells, headers),
                codeTo = cells.getOrNull(toCol) ?: throw shortRowError(cells, headers),
                quantity = cells.getOrNull(countCol)?.toIntOrNull() ?: throw parseError("bad quantity"),
                distributedAt = if (dateCol >= 0) cells.getOrElse(dateCol) { "" } else ""
            )
            // A range that does not add up is a different table, not data to report.
            if (!isValidRange(range)) throw parseError("unexpected range")
            range
        }
        // A result spread over several pages would miss ranges and undercount quietly.
        val totalRanges = totalRegex.find(doc.text())?.groupValues?.get(1)?.toInt()
        if (totalRanges != null && totalRanges > ranges.size) {
            throw parseError("$totalRanges ranges on several pages")
        }
        return ranges
    }

    /**
     * A range is valid when both serials share the two-letter prefix and length, and the quantity
     * matches the numeric span. Example: ES0100 to ES0149 with quantity 50 passes; quantity 49
     * fails.
     */
    private fun isValidRange(range: JcylDistributedCode): Boolean {
        val from = range.codeFrom
        val to = range.codeTo
        // Equal lengths keep zero-padded numbers comparable after the prefix is dropped.
        if (!serialRegex.matches(from) || !serialRegex.matches(to) || from.length != to.length) return false
        if (from.take(2) != to.take(2)) return false
        // At most 17 digits always fit in a Long.
        val numFrom = from.drop(2).toLong()
        val numTo = to.drop(2).toLong()
        // A reversed range gives a span of zero or less and fails the quantity check.
        return range.quantity in 1..MAX_RANGE_SIZE && (numTo - numFrom + 1) == range.quantity.toLong()
    }

    /**
     * Every parse failure reports as UnexpectedPage, so callers handle all of them in one place.
     */
    private fun parseError(detail: String) = JcylPortalException.UnexpectedPage(
        page = "DISTRIBUTED_CODES ($detail)",
        context = "reading distributed codes"
    )

    private fun shortRowError(cells: List<String>, headers: List<String>) =
        parseError("short row: ${cells.size} cells for ${headers.size} columns")

    private fun findColumn(headers: List<String>, name: String): Int {
        val index = headers.indexOf(name)
        if (index >= 0) return index
        throw parseError("no column $name in ${headers.joinToString(" | ")}")
    }

    private val benefRegex = Regex("c_reg_benef=([^&]+)")

    /** The portal's own sentence for "nothing distributed" — the one case where no table renders. */
    private const val NO_TAGS_MESSAGE = "no tiene crotales repartidos"

    private val totalRegex = Regex("de un total de (\\d+)")
    private val serialRegex = Regex("[A-Z]{2}\\d{1,17}")

    // Largest range accepted; a corrupted serial that spans more than this is rejected.
    private const val MAX_RANGE_SIZE = 100_000
}
