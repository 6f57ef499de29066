package com.altatix.datasource.supersql

import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

// One ordinary type a source column read back as, once a connector hands us plain JDBC values.
// Each carries the DuckDB type to declare the column with and the code that copies one value
// across. [duck] takes the column's precision and scale — only the DECIMAL case uses them.
internal enum class CopiedType {
    BOOLEAN {
        override fun duck(precision: Int, scale: Int) = "BOOLEAN"

        override fun copy(from: ResultSet, column: Int, to: PreparedStatement, index: Int): Int {
            val value = from.getBoolean(column)
            // getBoolean returns false for SQL NULL, so wasNull must be asked right after this
            // read, before any other column is read.
            if (from.wasNull()) to.setNull(index, Types.BOOLEAN) else to.setBoolean(index, value)
            return 0
        }
    },
    INTEGER {
        override fun duck(precision: Int, scale: Int) = "BIGINT"

        override fun copy(from: ResultSet, column: Int, to: PreparedStatement, index: Int): Int {
            // getLong yields 0 for NULL; only the wasNull check that follows tells the two apart.
            val value = from.getLong(column)
            if (from.wasNull()) to.setNull(index, Types.BIGINT) else to.setLong(index, value)
            return 0
        }
    },
    FLOAT {
        override fun duck(precision: Int, scale: Int) = "DOUBLE"

        override fun copy(from: ResultSet, column: Int, to: PreparedStatement, index: Int): Int {
            val value = from.getDouble(column)
            if (from.wasNull()) to.setNull(index, Types.DOUBLE) else to.setDouble(index, value)
            return 0
        }
    },
    DECIMAL {
        // fromJdbcType only picks DECIMAL for precision 1..38 and scale 0..precision, so this
        // always declares, e.g., DECIMAL(10, 2).
        override fun duck(precision: Int, scale: Int) = "DECIMAL($precision, $scale)"

        override fun copy(from: ResultSet, column: Int, to: PreparedStatement, index: Int): Int {
            // Object getters return null for SQL NULL, so no wasNull check is needed here.
            val value = from.getBigDecimal(column)
            if (value == null) to.setNull(index, Types.DECIMAL) else to.setBigDecimal(index, value)
            return 0
        }
    },
    DATE {
        override fun duck(precision: Int, scale: Int) = "DATE"

        override fun copy(from: ResultSet, column: Int, to: PreparedStatement, index: Int): Int {
            val value = from.getDate(column)
            if (value == null) to.setNull(index, Types.DATE) else to.setDate(index, value)
            return 0
        }
    },
    TIMESTAMP {
        override fun duck(precision: Int, scale: Int) = "TIMESTAMP"

        override fun copy(from: ResultSet, column: Int, to: PreparedStatement, index: Int): Int {
            val value = from.getTimestamp(column)
            if (value == null) to.setNull(index, Types.TIMESTAMP) else to.setTimestamp(index, value)
            return 0
        }
    },
    BINARY {
        override fun duck(precision: Int, scale: Int) = "BLOB"

        override fun copy(from: ResultSet, column: Int, to: PreparedStatement, index: Int): Int {
            val value = from.getBytes(column)
            if (value == null) to.setNull(index, Types.BLOB) else to.setBytes(index, value)
            // The cost here is the byte count; a NULL costs 0, as does every fixed-size type.
            return value?.size ?: 0
        }
    },
    TEXT {
        override fun duck(precision: Int, scale: Int) = "VARCHAR"

        override fun copy(from: ResultSet, column: Int, to: PreparedStatement, index: Int): Int {
            val value = from.getString(column)
            if (value == null) to.setNull(index, Types.VARCHAR) else to.setString(index, value)
            // The cost is the string's length in UTF-16 chars, not its encoded bytes.
            return value?.length ?: 0
        }
    };

    abstract fun duck(precision: Int, scale: Int): String

    /** The bytes / characters this value cost to copy. */
    abstract fun copy(from: ResultSet, column: Int, to: PreparedStatement, index: Int): Int

    internal companion object {
        fun fromJdbcType(jdbcType: Int, typeName: String?, precision: Int, scale: Int): CopiedType {
            // A null type name counts as signed; the match ignores case and may fall anywhere in
            // the name.
            val unsigned = typeName?.lowercase().orEmpty().contains("unsigned")
            return when (jdbcType) {
                Types.BOOLEAN, Types.BIT -> BOOLEAN
                // Narrower integers all widen to BIGINT; even an unsigned INTEGER still fits a
                // signed long.
                Types.TINYINT, Types.SMALLINT, Types.INTEGER -> INTEGER
                Types.REAL, Types.FLOAT, Types.DOUBLE -> FLOAT
                // An unsigned BIGINT can exceed a signed long; read it as text.
                Types.BIGINT -> if (unsigned) TEXT else INTEGER
                Types.DECIMAL, Types.NUMERIC ->
                    // A precision outside 1..38 or a scale outside 0..precision can't be declared
                    // as a DECIMAL, so such a column is read as text instead.
                    if (precision in 1..38 && scale in 0..precision) DECIMAL else TEXT
                Types.DATE -> DATE
                Types.TIMESTAMP -> TIMESTAMP
                Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> BINARY
                else -> TEXT
            }
        }
    }
}
