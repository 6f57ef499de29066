package com.altatix.datasource.discover

/** A found password, if any, together with the [FoundSource] it came from. */
data class Found(
    val source: FoundSource,
    val password: String?,
)
