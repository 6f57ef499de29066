package com.altatix.ai.session

/**
 * One step of an agent session, as it is streamed: [kind] is `call` (the model called [tool]),
 * `result` (the tool answered, [text] says what), `error` (the tool refused, [text] says why) or
 * `text` (the model wrote [text]).
 */
data class SessionStep(
    val kind: String,
    val tool: String? = null,
    val text: String = "",
)
