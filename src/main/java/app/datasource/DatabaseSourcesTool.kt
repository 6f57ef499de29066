/*
 * Agent tool that takes no arguments and returns a plain-text report in two counted sections: the
 * sources ConnectionManager.findSources gives for the open folder, each written by
 * DiscoveryTools.describeSource, then the saved connections from listConnections. The report and a
 * short count summary are handed back together in one ToolOutcome.
 */
package app.datasource

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Lists the databases the open folder points to and the connections already saved.
 */
class DatabaseSourcesTool(private val connections: ConnectionManager) : AgentTool {

    override val name: String = "database_sources"

    override val title: String = "Looking for databases"

    override val description: String =
        "List the databases the open folder points to: URLs and variables in its .env files, services in its compose " +
            "files, Spring's datasource settings, SQLite files, PostgreSQL and MySQL running in Docker now, and what " +
            "answers on this machine's usual ports; and the connections already saved. Names, hosts and ports; " +
            "whether a password was found, never the password."

    /**
     * An empty schema: the tool takes no arguments, and `execute` never reads `args`.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(args: JsonNode, context: ToolCallContext): ToolOutcome {
        val sources = connections.findSources()
        val saved = connections.listConnections()
        val out = buildString {
            appendLine("Databases this folder points to, running containers first (${sources.size}):")
            if (sources.isEmpty()) appendLine("- none")
            else sources.forEach { appendLine(DiscoveryTools.describeSource(it)) }
            appendLine()
            appendLine("Saved connections, each named in SQL by its handle after @ (${saved.size}):")
            if (saved.isEmpty()) append("- none")
            else saved.forEach {
                // One line per saved connection, ending in its write setting; the host part is
                // left out when host is empty. With host "localhost", port 5432 and database
                // "shop" the address reads "localhost:5432/shop"; with an empty host it reads just
                // "shop".
                appendLine(
                    "- @${it.handle} (`${it.id}`) ${it.name}: ${it.engine.id} " +
                        "${if (it.host.isEmpty()) "" else "${it.host}:${it.port}/"}${it.database}" +
                        if (it.writes) ", writes allowed" else ", read-only",
                )
            }
        }.trimEnd()
        // trimEnd drops the newline the last appendLine leaves, which is why the empty case above
        // uses append. The second argument is a count summary such as "3 found, 1 saved".
        return ToolOutcome(out, "${sources.size} found, ${saved.size} saved")
    }
}
