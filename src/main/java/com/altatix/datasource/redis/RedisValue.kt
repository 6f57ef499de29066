package com.altatix.datasource.redis

// One decoded Redis value. `kind` names its type; `text`, `items`, `binary` and `length` carry
// whatever of it applies.
data class RedisValue(
    val kind: String,
    val text: String? = null,
    val items: List<RedisValue>? = null,
    val binary: Boolean = false,
    val length: Long? = null,
)
