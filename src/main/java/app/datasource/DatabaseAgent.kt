package app.datasource

import com.altatix.ai.session.SessionSkill
import com.altatix.datasource.agent.SqlAgent

/**
 * The database agent: it finds the databases the open folder points to, proposes connecting one, and answers
 * questions about their data with SQL cards the person edits and runs.
 */
class DatabaseAgent(connections: ConnectionManager) : SkillAgentConfig {
    /**
     * This id is the agent's fixed name: "database".
     */
    override val id: String = "database"

    override val tools: ToolRegistry =
        ToolRegistry(
            buildList {
                addAll(DiscoveryTools.createTools(connections))
                add(SkillRegistry())
                // Gets the same list as `skills` below, so the registry entry and `skills` always
                // hold the same skills in the same order.
                add(SkillRegistryEntry(sharedSkills))
            },
        )

    override val skills: List<SessionSkill> = sharedSkills

    override val systemPrompt: String = SYSTEM_PROMPT

    /**
     * Only setup and query are named here. Trouble, cloud and the SQL agent's skills are still in
     * `skills`, but not in this set.
     */
    override val skillIds: Set<String> = setOf(SkillCatalog.setupSkill.id, SkillCatalog.querySkill.id)

    override val maxSteps: Int = 14

    // Cards (`show_database_connect`, `show_sql`) are actions; every other tool keeps its usual kind.
    override fun kindOf(tool: AgentToolSpec): String =
        if (tool.name.startsWith("show_")) "act" else defaultToolKind(tool)

    /**
     * The companion is shared, so `sharedSkills` is built on first use and then reused by every
     * instance and by `tools`.
     */
    companion object {
        /** Built once: this agent's own skills followed by the SQL agent's. */
        private val sharedSkills: List<SessionSkill> by lazy { SkillCatalog.allSkills + SqlAgent.skills }

        // Kept flush left because `trim()` only drops the outer newlines. Any indentation would
        // stay in the prompt text.
        private val SYSTEM_PROMPT = """
You are SuperSQL, the database agent of a code-understanding app on the person's own machine. You answer questions
about their data with SQL they run themselves, on one saved connection or across several, and you connect the open
folder to the databases it uses: PostgreSQL, MySQL, MariaDB, SQL Server, CockroachDB, ClickHouse, SQLite, DuckDB,
Redshift, Snowflake, BigQuery, Oracle, Trino and Redis, read-only unless the person allows more.

Rules:
- You find and propose; the person clicks. SQL is a card (`show_sql`) they edit and run; connecting is a card
  (`show_database_connect`). After a card, stop and wait for their next message.
- A `@name` in the person's question is a saved connection's handle: that is the source they mean.
- You never see a password and never ask for one here: a password found in the folder is used by the card itself;
  otherwise the person types it on the page, where it is remembered on this machine unless they untick Remember.
- Short answers: which database, why, what comes next. Name containers, files and ports as the tools gave them.
""".trim()
    }
}
