package com.altatix.datasource.index

/**
 * Backend-neutral EXPLAIN result — what an index *would do* on the engine it ran on.
 * [plan] is the human-readable EXPLAIN text.
 */
data class IndexPlan(
    val millis: Double?,    // execution time in ms; null when the planner does not execute the query
    val used: List<String>, // indexes/candidates the plan used
    val plan: String,       // EXPLAIN text
)
