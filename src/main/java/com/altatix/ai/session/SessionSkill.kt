package com.altatix.ai.session

/**
 * A skill an agent can load: its [body] of instructions, the tools it uses ([allowedTools]), and
 * the words of a question that suggest it ([keywordHints]).
 */
data class SessionSkill(
    val id: String,
    val description: String,
    val body: String,
    val allowedTools: List<String>,
    val keywordHints: Regex,
)
