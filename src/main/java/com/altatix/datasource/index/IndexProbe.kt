package com.altatix.datasource.index

/** Query [query] projecting [columns], against [schema]`.`[table]. */
data class IndexProbe(val schema: String, val table: String, val columns: List<String>, val query: String)
