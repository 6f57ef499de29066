package com.altatix.datasource.agent

/** One event of an index review, optionally carrying a [message] or the final [report]. */
data class IndexReviewEvent(
    val type: String,
    val message: String? = null,
    val thinking: Boolean = false,
    val report: IndexReview? = null,
)
