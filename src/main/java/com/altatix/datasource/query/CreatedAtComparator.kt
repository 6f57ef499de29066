/*
 * Orders query executions by their start time in nanoseconds, earliest first.
 */
package com.altatix.datasource.query

import app.datasource.QueryExecution

class CreatedAtComparator : Comparator<QueryExecution> {
    override fun compare(a: QueryExecution, b: QueryExecution): Int = compareValues(a.startNanos, b.startNanos)
}
