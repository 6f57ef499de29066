package app.datasource

import com.altatix.datasource.query.QueryManager
import com.altatix.datasource.query.QueryRequest
import com.altatix.datasource.supersql.CrossLoad
import com.altatix.datasource.supersql.SourceRef
import com.altatix.datasource.supersql.SuperSqlPage
import com.altatix.datasource.supersql.SuperSqlRequest

/**
 * Runs a SuperSQL request. A query without `@` refs runs on the request's
 * explicit source. A query that names one source and no sub-queries runs
 * directly on that source. Anything else has its referenced tables loaded
 * through [CrossLoadConnectionSource], and the rewritten SQL runs over those copies.
 */
class SuperSqlExecutor(
    private val connections: ConnectionManager,
    private val queryManager: QueryManager,
    private val rowLimit: Long = 250_000L,
) {

    suspend fun execute(request: SuperSqlRequest): SuperSqlPage {
        val profiles = connections.loadProfiles()
        val aliases = ConnectionNames.assignNames(profiles)
        // This inverts id-to-alias. If two ids shared an alias, the later entry would win.
        val byAlias = aliases.entries.associate { (id, alias) -> alias to id }

        val refs = QueryRefScanner.findRefs(request.sql, byAlias.keys)
        // Distinct sources named as `@x`.
        val touched = refs.map { it.handle }.distinct()

        // No `@x` refs: run on the explicitly named source, or fail with a
        // pick-a-source error.
        if (refs.isEmpty()) {
            val explicit = request.source?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() }
            if (explicit != null) {
                // Aliases are matched lowercased, so "@Shop" finds shop. Profile ids fall back to
                // an exact, case-sensitive match.
                val sourceProfileId = byAlias[explicit.lowercase()] ?: profiles.firstOrNull { it.id == explicit }?.id
                    ?: throw EngineException(
                        404,
                        "DATABASE_NOT_FOUND",
                        "There is no source @$explicit. Sources: ${byAlias.keys.sorted().joinToString { "@$it" }}.",
                    )
                // The reported sources hold the chosen source's alias rather than its profile id.
                return runSingle(request, sourceProfileId, request.sql, listOf(aliases.getValue(sourceProfileId)))
            }
            throw EngineException(
                400,
                "DATABASE_REQUEST",
                "Say where it runs: pick a source, or name its tables with @ (@shop.orders).",
            )
        }

        if (touched.size == 1 && refs.all { it.query == null }) {
            val sourceProfileId = byAlias.getValue(touched.single())
            // Single-source: each ref becomes its bare table name.
            val scoped = QueryRefScanner.replaceRefs(request.sql, refs) { ref -> ref.table!! }
            return runSingle(request, sourceProfileId, scoped, touched)
        }

        // Cross-source path: load every distinct `(source, table)` pair,
        // then run the caller's SQL over the loaded copies.
        val loads = Planner.buildLoads(refs, byAlias)

        // Rewrite each `SourceRef` range in the caller's SQL into its
        // load's quoted `schema.table` reference.
        val byStart = loads.associateBy { it.ref.start }
        // Lookup by start offset works because buildLoads yields one load per ref, in order, with
        // each ref starting at its own offset.
        val rewritten = QueryRefScanner.replaceRefs(request.sql, refs) { ref ->
            val load = byStart.getValue(ref.start)
            "${CrossLoadConnectionSource.quote(load.schema)}.${CrossLoadConnectionSource.quote(load.table)}"
        }

        // Each distinct (schema, table) is loaded once.
        val distinct = loads.distinctBy { it.schema to it.table }
        val loader =
            CrossLoadConnectionSource(
                loads = distinct,
                connections = connections,
                drivers = connections.driverProvider,
                queryTimeout = request.timeoutSeconds.coerceIn(1, 600),
                rowLimit = rowLimit,
            )

        val page = queryManager.runQueryOn(
            QueryRequest(
                connection = "supersql-across",
                sql = rewritten,
                params = request.params,
                id = request.id,
                pageSize = request.pageSize,
                timeoutSeconds = request.timeoutSeconds,
            ),
            source = loader,
        )

        // Engine is null because the SQL ran over loaded copies. toList snapshots the loader's
        // transfer results.
        return SuperSqlPage(
            page = page,
            connection = null,
            across = true,
            sources = touched,
            brought = loader.results.toList(),
        )
    }

    private suspend fun runSingle(
        request: SuperSqlRequest,
        sourceProfileId: String,
        sql: String,
        sources: List<String>,
    ): SuperSqlPage {
        // Only this single-source path forwards confirmWrite. Cross-source queries never pass it.
        val page = queryManager.runQuery(
            QueryRequest(
                connection = sourceProfileId,
                sql = sql,
                params = request.params,
                id = request.id,
                pageSize = request.pageSize,
                timeoutSeconds = request.timeoutSeconds,
                confirmWrite = request.confirmWrite,
            ),
        )
        return SuperSqlPage(page, sourceProfileId, false, sources)
    }

    /**
     * Figures out which `(source, table)` pairs need loading for a
     * cross-source query. The same `(source, table)` referenced twice maps
     * to one load. A sub-query is keyed by its SQL in parens and named
     * after its table name, or `query`.
     *
     * Local names are unique per source, ignoring case: the FIRST keeps
     * the real name; later collisions get a `_2`, `_3`, ... suffix.
     */
    companion object Planner {
        fun buildLoads(
            refs: List<SourceRef>,
            aliases: Map<String, String>,
        ): List<CrossLoad> {
            val localNameByKey = HashMap<Pair<String, String>, String>()
            val collisionIndex = HashMap<Pair<String, String>, Int>()
            return refs.map { ref ->
                val tableKey = ref.table ?: "(${ref.query})"
                val key = ref.handle to tableKey
                val localName =
                    localNameByKey.getOrPut(key) {
                        val base = ref.tableName ?: "query"
                        // merge returns the new count, so the first name per (source, lowercased
                        // base) gets 1 and keeps its name. For example, orders and Orders on one
                        // source become orders and Orders_2.
                        val n = collisionIndex.merge(ref.handle to base.lowercase(), 1, Int::plus)!!
                        if (n == 1) base else "${base}_$n"
                    }
                CrossLoad(ref, aliases.getValue(ref.handle), ref.handle, localName)
            }
        }
    }
}
