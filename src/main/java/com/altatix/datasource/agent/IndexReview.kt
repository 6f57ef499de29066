package com.altatix.datasource.agent

import com.altatix.datasource.index.PlanMethod

/** A review's [candidates] with coverage counts and the [method] used, if any. */
data class IndexReview(
    val candidates: List<IndexCandidate>,
    val complete: Boolean,
    val tablesInspected: Int,
    val sourceExcerpts: Int,
    val method: PlanMethod?,
)
