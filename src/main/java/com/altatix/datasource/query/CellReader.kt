package com.altatix.datasource.query

import java.sql.Blob
import java.sql.ResultSet
import java.sql.SQLException

/**
 * Turns a raw JDBC value into display text capped at [maxChars] characters.
 * When a value is cut, the cell also carries the full length. Binary values
 * are shown as a hex prefix.
 */
internal class CellReader(private val maxChars: Int) {
    data class Cell(val text: String?, val fullLength: Long?)

    fun readCell(rs: ResultSet, index: Int, kind: ValueKind): Cell {
        val obj = try {
            rs.getObject(index)
        } catch (e: SQLException) {
            // getObject failed: fall back to the value's text, or an empty
            // cell if that fails as well.
            return cellFromText(runCatching { rs.getString(index) }.getOrNull())
        }
        if (obj == null) return Cell(null, null)

        return when (obj) {
            is ByteArray -> hexCell(obj)
            is Blob -> {
                // Read only the prefix that can be shown.
                val prefix = obj.getBytes(1, minOf(obj.length(), (maxChars / 2).toLong()).toInt())
                // fullLength counts bytes of the whole blob, not hex characters.
                hexCell(prefix, obj.length())
            }
            is Boolean -> Cell(obj.toString(), null)
            is Number -> if (kind == ValueKind.BOOLEAN) {
                // Any nonzero number reads as true, so 2 gives "true".
                Cell((obj.toInt() != 0).toString(), null)
            } else {
                cellFromText(rs.getString(index) ?: obj.toString())
            }
            else -> {
                // Other values are shown as text, capped by characters.
                cellFromText(rs.getString(index) ?: obj.toString())
            }
        }
    }

    private fun cellFromText(text: String?): Cell = when {
        text == null -> Cell(null, null)
        // With maxChars 100, a 250-character text keeps 100 characters and records 250.
        text.length > maxChars -> Cell(text.take(maxChars), text.length.toLong())
        else -> Cell(text, null)
    }

    /** Hex prefix for bytes; [length] is the full value length when known. */
    private fun hexCell(bytes: ByteArray, length: Long = bytes.size.toLong()): Cell {
        // Each byte takes two hex characters. With maxChars 10, five bytes give "0x" plus ten
        // digits, 12 characters in all.
        val n = minOf(bytes.size, maxChars / 2)
        val sb = StringBuilder(2 + n * 2).append("0x")
        val hex = "0123456789abcdef"
        for (i in 0 until n) {
            // Masking with 0xFF maps a signed byte to 0..255, so both nibble indexes stay within
            // 0..15.
            val v = bytes[i].toInt() and 0xFF
            sb.append(hex[v ushr 4]).append(hex[v and 0x0F])
        }
        // fullLength only when the value was not fully shown.
        return Cell(sb.toString(), length.takeIf { it > n })
    }
}
