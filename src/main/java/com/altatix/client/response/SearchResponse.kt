package com.altatix.client.response

/** A code search's [hits], best first. */
data class SearchResponse(val hits: List<Hit>) {
    /** One match: the [file], the 1-based line its [excerpt] starts at, and a few lines of it. */
    data class Hit(val file: String, val excerptStartLine: Int, val excerpt: String)
}
