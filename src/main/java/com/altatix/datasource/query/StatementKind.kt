/*
 * Three statement kinds; Jackson writes each as its lowercase id.
 */
package com.altatix.datasource.query

import com.fasterxml.jackson.annotation.JsonValue

/** The kinds of statement. */
enum class StatementKind(
    @get:JsonValue val id: String,
) {
    READ("read"),
    WRITE("write"),
    SCHEMA("schema"),
}
