package com.altatix.datasource.agent

/**
 * SchemaDigest — decides how much detail each table of the schema gets, by how relevant it looks
 * to the user's question.
 *
 * Tables are scored by keyword overlap with the question and a hint:
 *  - the most relevant tables get full detail,
 *  - the next tier get a name-only entry,
 *  - the rest are only counted.
 */
class SchemaDigest(
    private val describedLimit: Int = 20,
    private val namedLimit: Int = 600
) {

    /** Result of a selection: full detail, name-only, and how many were left out. */
    data class Selection(
        val full: List<SchemaTable>,
        val names: List<SchemaTable>,
        val left: Int
    )

    /** Score each table, pick the ones shown in full and by name, and count the ones left out. */
    fun select(query: String, hint: String?, tables: List<SchemaTable>): Selection {
        // Small schema: describe everything in full and skip scoring.
        if (tables.size <= describedLimit) return Selection(tables, emptyList(), 0)

        val queryWords = Words.tokenize(query)
        /**
         * A null hint tokenizes to an empty set, so hint terms add nothing to any score.
         */
        val hintWords = Words.tokenize(hint ?: "")
        // Score every table, then rank by score descending (ties by schema-qualified name).
        val ranked = tables
            .map { it to score(it, queryWords, hintWords) }
            .sortedWith(CountComparator().thenBy { it.first.qualified })

        // The closest describedLimit tables with a non-zero score get full column detail.
        val full = ranked.filter { it.second > 0 }.take(describedLimit).map { it.first }

        // The rest are listed by name only. Past namedLimit only the best-ranked namedLimit
        // are kept, sorted by name. `left` counts the tables in neither list.
        val rest = ranked.map { it.first }.filter { it !in full }
        /**
         * rest is still in rank order, so take keeps the best-scored tables before re-sorting by
         * name. It also holds every zero-score table, which is every table when none scores.
         */
        val names = if (rest.size <= namedLimit) {
            rest.sortedBy { it.qualified }
        } else {
            rest.take(namedLimit).sortedBy { it.qualified }
        }
        /**
         * This is zero whenever rest fits within namedLimit.
         */
        return Selection(full, names, rest.size - names.size)
    }

    /**
     * Example: query "list customers" gives {customer}. Table "customers" scores 4 for the name
     * word plus 6 for the whole-name match, so 10 before columns. Column matches add at most 3, so
     * columns never outweigh a single name-word hit.
     */
    private fun score(table: SchemaTable, queryWords: Set<String>, hintWords: Set<String>): Int {
        val nameWords = Words.tokenize(table.name)
        val plural = table.name.lowercase()
        val singular = Words.singularize(plural)
        // The whole-name bonus only fires for one-token names. "order_items" keeps its underscore
        // after lowercasing, so it never equals a token.
        return 4 * nameWords.count { it in queryWords } +
            8 * nameWords.count { it in hintWords } +
            (if (singular in queryWords || plural in queryWords) 6 else 0) +
            (if (singular in hintWords || plural in hintWords) 10 else 0) +
            minOf(3, table.columns.flatMap { Words.tokenize(it.name) }.toSet().count { it in queryWords })
    }

    /** Word handling for scoring. */
    companion object Words {
        /**
         * "id" and "ids" are here so generic key columns never count as matches.
         */
        private val STOP = setOf(
            "the", "a", "an", "of", "for", "to", "in", "on", "by", "with", "and", "or", "all", "every", "each",
            "show", "me", "list", "find", "get", "give", "what", "which", "who", "how", "many", "much", "is", "are",
            "was", "were", "that", "this", "from", "where", "id", "ids", "per", "last", "first", "top", "most",
            "it", "their", "them", "its", "my", "our", "be", "has", "have"
        )

        /** Split on non-alphanumerics plus camelCase boundaries, lowercase, drop stop words, singularize. */
        fun tokenize(text: String): Set<String> =
            // Insert a space at camelCase boundaries first so "NotificationSubscription" becomes
            // "Notification Subscription" and each part scores independently.
            text.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
                .lowercase()
                .split(Regex("[^a-z0-9]+"))
                .filter { it.length > 1 && it !in STOP }
                .map(::singularize)
                .toSet()

        /** Strip a plural 's' conservatively so "customers" and "customer" compare equal. */
        fun singularize(word: String): String = when {
            word.length > 4 && word.endsWith("ies") -> word.dropLast(3) + "y"
            word.length > 4 && (word.endsWith("ses") || word.endsWith("xes") ||
                word.endsWith("ches") || word.endsWith("shes")) -> word.dropLast(2)
            // The "ss" guard leaves words like "address" and "class" intact.
            word.length > 3 && word.endsWith("s") && !word.endsWith("ss") -> word.dropLast(1)
            // A singular whose plural the rules above cut short is cut alike: "purchase" meets
            // "purchases" at "purchas", "cache" meets "caches" at "cach", "movie" meets "movies" at "movy".
            word.length > 3 && word.endsWith("ie") -> word.dropLast(2) + "y"
            word.length > 3 && (word.endsWith("se") || word.endsWith("che")) -> word.dropLast(1)
            else -> word
        }
    }

    private class CountComparator : Comparator<Pair<SchemaTable, Int>> {
        override fun compare(a: Pair<SchemaTable, Int>, b: Pair<SchemaTable, Int>): Int {
            // Comparing b before a gives descending score. Ties fall through to thenBy on the
            // qualified name.
            return compareValues(b.second, a.second)
        }
    }
}
