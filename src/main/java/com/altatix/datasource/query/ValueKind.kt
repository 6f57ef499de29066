/*
 * Groups column values into seven families, each written by Jackson as its lowercase id and
 * derived from JDBC column metadata by fromJdbcType.
 */
package com.altatix.datasource.query

import com.fasterxml.jackson.annotation.JsonValue
import java.sql.Types

/**
 * The semantic family of a column value.
 */
enum class ValueKind(
    @get:JsonValue val id: String,
) {
    NUMBER("number"),
    TEXT("text"),
    BOOLEAN("boolean"),
    TIME("time"),
    BINARY("binary"),
    JSON("json"),
    OTHER("other"),
    ;

    companion object {
        /** Map a column's JDBC type code and type name to a kind; the type name is checked first. */
        fun fromJdbcType(jdbcType: Int, typeName: String?): ValueKind =
            when ((typeName ?: "").lowercase()) {
                "json", "jsonb" -> JSON
                "bool", "boolean" -> BOOLEAN
            else ->
                when (jdbcType) {
                    // Reached only when the lowercased type name is not json, jsonb, bool or
                    // boolean; a null name counts as empty and falls through here.
                    Types.BOOLEAN, Types.BIT -> BOOLEAN
                    // Both integer and floating-point codes, including DECIMAL, map to NUMBER.
                    Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
                    Types.FLOAT, Types.REAL, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL -> NUMBER
                    Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> BINARY
                    Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR,
                    Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB,
                        -> TEXT
                    // Date, time and timestamp codes, with or without time zone, map to TIME; any
                    // unlisted code, such as ARRAY, yields OTHER.
                    Types.DATE, Types.TIME, Types.TIMESTAMP,
                    Types.TIMESTAMP_WITH_TIMEZONE, Types.TIME_WITH_TIMEZONE, -> TIME
                    else -> OTHER
                }
        }
    }
}
