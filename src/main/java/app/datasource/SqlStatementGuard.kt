package app.datasource

import com.altatix.datasource.query.SqlCheck
import com.altatix.datasource.query.StatementKind
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.statement.DescribeStatement
import net.sf.jsqlparser.statement.ExplainStatement
import net.sf.jsqlparser.statement.ShowColumnsStatement
import net.sf.jsqlparser.statement.ShowStatement
import net.sf.jsqlparser.statement.Statement
import net.sf.jsqlparser.statement.UnsupportedStatement
import net.sf.jsqlparser.statement.alter.AlterSession
import net.sf.jsqlparser.statement.alter.AlterSystemStatement
import net.sf.jsqlparser.statement.delete.Delete
import net.sf.jsqlparser.statement.insert.Insert
import net.sf.jsqlparser.statement.merge.Merge
import net.sf.jsqlparser.statement.select.ParenthesedSelect
import net.sf.jsqlparser.statement.select.PlainSelect
import net.sf.jsqlparser.statement.select.Select
import net.sf.jsqlparser.statement.show.ShowIndexStatement
import net.sf.jsqlparser.statement.show.ShowTablesStatement
import net.sf.jsqlparser.statement.update.Update
import net.sf.jsqlparser.statement.upsert.Upsert

/**
 * Decides whether one SQL statement may run, and what kind of thing it is.
 *
 * Reads run. Data changes run. Schema changes run and carry a warning. Anything else,
 * such as settings, permissions, transactions and procedures, is refused.
 */
object SqlStatementGuard {

    private val readKeywords = setOf("SELECT", "WITH", "EXPLAIN", "SHOW", "DESCRIBE", "DESC", "VALUES", "TABLE")

    private val writeKeywords = setOf("INSERT", "UPDATE", "DELETE", "MERGE", "UPSERT", "REPLACE")

    private val schemaKeywords = setOf("CREATE", "ALTER", "DROP", "TRUNCATE", "COMMENT", "RENAME")

    private val schemaPackagePrefixes = listOf(
        "net.sf.jsqlparser.statement.create",
        "net.sf.jsqlparser.statement.alter",
        "net.sf.jsqlparser.statement.drop",
        "net.sf.jsqlparser.statement.truncate",
        "net.sf.jsqlparser.statement.comment",
    )

    /**
     * Parses [sql] with JSqlParser. When that fails, or yields an UnsupportedStatement,
     * the keyword-level tokens decide instead.
     */
    fun checkSql(sql: String, backslashEscapes: Boolean = false): SqlCheck {
        val statements = SqlStatementParser(sql, backslashEscapes).splitStatements()
        if (statements.isEmpty()) {
            throw EngineException(400, "DATABASE_REQUEST", "There is no statement to run.")
        }
        // An empty input gets 400 above, but several statements get 422 and nothing runs.
        if (statements.size > 1) {
            throw EngineException(
                422,
                "DATABASE_REFUSED",
                "That is ${statements.size} statements. Run them one at a time: one statement a run.",
            )
        }
        val item = statements.single()
        // A parse failure, an UnsupportedStatement or a split into more than one statement all
        // fall back to the token check below.
        val parsed = runCatching { CCJSqlParserUtil.parseStatements(item) }.getOrNull()
        val parsedOne = parsed?.takeIf { it.size == 1 && it.single() !is UnsupportedStatement }?.single()
        return if (parsedOne != null) {
            checkParsed(item, parsedOne)
        } else {
            checkTokens(item, SqlStatementParser(item, backslashEscapes).extractIdentifiers())
        }
    }

    private fun checkParsed(sql: String, statement: Statement): SqlCheck {
        // This is the first token as shown to the user, or "SQL" when there are no tokens.
        val keyword = SqlStatementParser(sql).extractIdentifiers().firstOrNull() ?: "SQL"
        return when (statement) {
            is Select -> SqlCheck(sql, if (writesData(statement)) StatementKind.WRITE else StatementKind.READ, keyword, true)
            is ExplainStatement -> {
                val inner = statement.statement
                // Only EXPLAIN ANALYZE executes the inner statement, so only then does its kind
                // apply. EXPLAIN ANALYZE DELETE is a WRITE, while plain EXPLAIN DELETE is a READ.
                val kind = if (statement.getOption(ExplainStatement.OptionType.ANALYZE) != null && inner != null) {
                    checkParsed(sql, inner).kind
                } else {
                    StatementKind.READ
                }
                SqlCheck(sql, kind, keyword, true)
            }
            is ShowStatement, is ShowColumnsStatement, is ShowTablesStatement,
            is ShowIndexStatement, is DescribeStatement,
            -> SqlCheck(sql, StatementKind.READ, keyword, true)
            is Insert, is Merge, is Upsert -> SqlCheck(sql, StatementKind.WRITE, keyword, true)
            is Update -> SqlCheck(
                sql,
                StatementKind.WRITE,
                keyword,
                true,
                warning = if (statement.where == null) "UPDATE with no WHERE changes every row of the table." else null,
            )
            is Delete -> SqlCheck(
                sql,
                StatementKind.WRITE,
                keyword,
                true,
                warning = if (statement.where == null) "DELETE with no WHERE removes every row of the table." else null,
            )
            // These change session or server settings, though their classes share the schema
            // statements' alter package.
            is AlterSession, is AlterSystemStatement -> refuse(keyword)
            else -> {
                // Schema statements are recognised by the package their JSqlParser class lives in,
                // not by a type list. A class outside these packages is refused.
                val packageName = statement::class.java.packageName
                if (schemaPackagePrefixes.any { packageName.startsWith(it) }) {
                    schemaCheck(sql, keyword, true)
                } else {
                    refuse(keyword)
                }
            }
        }
    }

    /** A non-SELECT CTE, a FOR UPDATE/locking clause or SELECT ... INTO makes a SELECT a write. */
    private fun writesData(select: Select): Boolean {
        val withItems = select.withItemsList.orEmpty()
        // A CTE whose body is not a parenthesised SELECT, such as WITH d AS (DELETE ... RETURNING
        // *), counts as a write.
        if (withItems.any { it.parenthesedStatement !is ParenthesedSelect }) return true
        // FOR UPDATE and the other locking modes take row locks, so they count as writes too.
        if (select.getForMode() != null || select.getForUpdateTable() != null) return true
        val body = select as? PlainSelect ?: (select as? ParenthesedSelect)?.plainSelect
        // Here && binds tighter than ||. A null body makes every term false, so only a plain or
        // parenthesised SELECT is checked for INTO.
        if (body != null && body.intoTables.orEmpty().isNotEmpty() ||
            body?.intoTempTable != null
        ) {
            return true
        }
        return false
    }

    private fun checkTokens(sql: String, tokens: List<String>): SqlCheck {
        val keyword = tokens.firstOrNull()
            ?: throw EngineException(400, "DATABASE_REQUEST", "There is no statement to run.")
        return when {
            keyword in readKeywords -> SqlCheck(
                sql,
                if ((keyword == "WITH" || (keyword == "EXPLAIN" && "ANALYZE" in tokens)) &&
                    writeKeywords.any { it in tokens }
                ) StatementKind.WRITE else StatementKind.READ,
                keyword,
                false,
            )
            keyword in writeKeywords -> SqlCheck(sql, StatementKind.WRITE, keyword, false)
            keyword in schemaKeywords -> schemaCheck(sql, keyword, false)
            else -> refuse(keyword)
        }
    }

    /**
     * The flag is true from checkParsed and false from checkTokens.
     */
    private fun schemaCheck(sql: String, keyword: String, parsed: Boolean) = SqlCheck(
        sql,
        StatementKind.SCHEMA,
        keyword,
        parsed,
        warning = "A schema change. PostgreSQL and SQLite can still roll it back; MySQL commits it the moment it runs.",
    )

    private fun refuse(keyword: String): Nothing = throw EngineException(
        422,
        "DATABASE_REFUSED",
        "$keyword is not run here: a statement reads, changes data or changes schema. " +
            "Transactions, permissions, settings and procedures stay in your own database client.",
    )
}
