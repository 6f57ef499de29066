/*
 * Enumerates the supported database engines, each serialized by Jackson as its lowercase id string
 * instead of the enum constant name.
 */
package com.altatix.datasource.engine

import com.fasterxml.jackson.annotation.JsonValue

/** The fourteen engine ids, as they appear on the wire. */
enum class DatabaseEngine(@get:JsonValue val id: String) {
    POSTGRESQL("postgresql"),
    MYSQL("mysql"),
    MARIADB("mariadb"),
    SQLSERVER("sqlserver"),
    COCKROACHDB("cockroachdb"),
    CLICKHOUSE("clickhouse"),
    REDIS("redis"),
    SQLITE("sqlite"),
    DUCKDB("duckdb"),
    REDSHIFT("redshift"),
    SNOWFLAKE("snowflake"),
    BIGQUERY("bigquery"),
    ORACLE("oracle"),
    TRINO("trino"),
    ;

    companion object {
        /**
         * Scans the entries for an exact, case-sensitive match, so an unknown or differently cased
         * id such as "PostgreSQL" returns null instead of throwing.
         */
        fun fromId(id: String): DatabaseEngine? = entries.firstOrNull { it.id == id }
    }
}
