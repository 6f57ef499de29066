/*
 * Lists the JDBC drivers the app can fetch, with the fields DriverCatalog.resolve uses to find
 * each jar. The key looks up the version, SHA-256 and size pins, group (dots turned to slashes)
 * and artifact form the repository path, and a non-null classifier is appended after a hyphen.
 * Jackson writes each entry as its id.
 */
package com.altatix.datasource.driver

import com.fasterxml.jackson.annotation.JsonValue

/**
 * A database engine the app can connect via JDBC, and the Maven coordinates of the driver artifact
 * that provides it.
 *
 * A "{platform}" classifier is resolved at runtime against the detected platform by [DriverCatalog].
 */
enum class DatabaseDriver(
    @get:JsonValue val id: String,
    val title: String,
    val key: String,
    val group: String,
    val artifact: String,
    val classifier: String?,
    val driverClass: String,
) {
    /**
     * With no classifier and version V, the path is org/postgresql/postgresql/V/postgresql-V.jar.
     */
    POSTGRESQL("postgresql", "PostgreSQL JDBC", "postgresql", "org.postgresql", "postgresql", null, "org.postgresql.Driver"),
    MYSQL("mysql", "MySQL Connector/J", "mysql.connector", "com.mysql", "mysql-connector-j", null, "com.mysql.cj.jdbc.Driver"),
    SQLSERVER("sqlserver", "Microsoft JDBC for SQL Server", "mssql.jdbc", "com.microsoft.sqlserver", "mssql-jdbc", null, "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    /**
     * A fixed classifier: the jar name ends in -all.jar while its pins stay under the plain key.
     */
    CLICKHOUSE("clickhouse", "ClickHouse JDBC", "clickhouse.jdbc", "com.clickhouse", "clickhouse-jdbc", "all", "com.clickhouse.jdbc.Driver"),
    /**
     * Resolves to the detected platform, with pins under duckdb.<platform with underscores as
     * dots>; with no detected platform there is no release.
     */
    DUCKDB("duckdb", "DuckDB JDBC", "duckdb", "org.duckdb", "duckdb_jdbc", "{platform}", "org.duckdb.DuckDBDriver"),
    REDSHIFT("redshift", "Amazon Redshift JDBC", "redshift.jdbc", "com.amazon.redshift", "redshift-jdbc42", null, "com.amazon.redshift.Driver"),
    SNOWFLAKE("snowflake", "Snowflake JDBC", "snowflake.jdbc", "net.snowflake", "snowflake-jdbc", null, "net.snowflake.client.api.driver.SnowflakeDriver"),
    BIGQUERY("bigquery", "Google BigQuery JDBC", "bigquery.jdbc", "com.google.cloud", "google-cloud-bigquery-jdbc", "all", "com.google.cloud.bigquery.jdbc.BigQueryDriver"),
    ORACLE("oracle", "Oracle JDBC", "oracle.jdbc", "com.oracle.database.jdbc", "ojdbc11", null, "oracle.jdbc.OracleDriver"),
    TRINO("trino", "Trino JDBC", "trino.jdbc", "io.trino", "trino-jdbc", null, "io.trino.jdbc.TrinoDriver"),
}
