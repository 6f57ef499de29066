/*
 * Packs one streaming-write event as a step, an answer or an error, setting only the fields for
 * its type string and leaving the others null.
 */
package com.altatix.datasource.agent

import com.altatix.ai.session.SessionStep

/** One progress event from a streaming write. */
data class SqlAgentEvent(
    val type: String, // step | answer | error
    val step: SessionStep? = null,
    val answer: WrittenSql? = null,
    val code: String? = null,
    val message: String? = null,
) {
    companion object {
        fun newStepEvent(step: SessionStep): SqlAgentEvent = SqlAgentEvent(type = "step", step = step)

        fun newAnswerEvent(answer: WrittenSql): SqlAgentEvent = SqlAgentEvent(type = "answer", answer = answer)

        /**
         * An error event has no step or answer, so readers should check type before reading
         * fields.
         */
        fun newErrorEvent(
            code: String,
            message: String,
        ): SqlAgentEvent = SqlAgentEvent(type = "error", code = code, message = message)
    }
}
