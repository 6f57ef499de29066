/*
 * Defines the database agent's four skills as SessionSkill values. Each pairs an id and a one-line
 * description with a markdown body of instructions, the names of the tools the skill may use, and
 * a case-insensitive keyword regex. setupSkill and querySkill are public because DatabaseAgent
 * lists their ids, while troubleSkill and cloudSkill are private and reach the agent only through
 * allSkills. The bodies name tools by the same strings that appear in allowedTools, so renaming a
 * tool means changing both places.
 */
package app.datasource

import com.altatix.ai.session.SessionSkill

/**
 * The database agent's own skills; [DatabaseAgent] adds the SQL agent's skills after them.
 */
internal object SkillCatalog {
    /**
     * The setup skill may use three tools, matching the steps its body gives. Its regex has a word
     * boundary only before the group, so a keyword may start a longer word: "connection" matches
     * through "connect", "databases" through "database", and "set ?up" takes "setup" or "set up".
     * "which" is in this regex and in querySkill's, so a message such as "which table" matches
     * both.
     */
    val setupSkill: SessionSkill = SessionSkill(
        id = "setup",
        description = "find the databases this folder points to (its files, Docker, this machine) and propose connecting one",
        body = """
# Setting up a connection
- Start with `database_sources`. Prefer, in order: a container running now that this folder started, one the
  folder's `.env` or settings name, a SQLite file in the folder, then what answers on this machine's usual ports.
  Say why in a sentence, from the source's own reason, and name the other candidates.
- A source already saved needs no new connection: say which one it is.
- `database_test` tries a source before you propose it, when you are unsure it is up or that its password works.
- Then `show_database_connect` with a short name, and stop. The person clicks Connect.
- Never ask for a password in the chat. A password found in the folder is used by the card without being shown;
  when none was found, say the person types it on the Database page's form.
- New connections read only. Allowing writes is the person's choice, in the connection's settings: never propose it.
""".trim(),
        allowedTools = listOf("database_sources", "database_test", "show_database_connect"),
        keywordHints = Regex("(?i)\\b(connect|set ?up|database|postgres|mysql|sqlite|docker|which|find|local)"),
    )

    /**
     * This troubleshooting skill is kept private. Its body names five failure stages (address,
     * tls, login, database, file) for reading database_test's result. Apostrophes are optional in
     * its regex, so "cant" and "doesnt" match. With no closing boundary, "not work" also matches
     * "not working" and "fail" matches "failed".
     */
    private val troubleSkill: SessionSkill = SessionSkill(
        id = "trouble",
        description = "why a connection fails: the stage it stopped at and what to change",
        body = """
# When a connection fails
- `database_test` names the stage: `address` (nothing answers: the container is stopped, the port is not
  published, or another port), `tls` (the server's certificate), `login` (user or password; in Docker the
  `POSTGRES_PASSWORD` the container was first started with still holds), `database` (it does not exist yet),
  `file` (no SQLite file there).
- Say the one thing to change, from the source's facts. Starting a container is the person's to do: give the
  `docker start <name>` or `docker compose up -d <service>` command, never run it.
""".trim(),
        allowedTools = listOf("database_test", "database_sources"),
        keywordHints = Regex("(?i)\\b(fail|error|refused|denied|wrong|can'?t|cannot|not work|doesn'?t|password|timeout)"),
    )

    /**
     * A database someone else runs: where each cloud shows the fields of a new connection.
     */
    private val cloudSkill: SessionSkill = SessionSkill(
        id = "cloud",
        description = "connect a managed database in the cloud: Amazon RDS and Aurora, ClickHouse Cloud, Google Cloud SQL",
        body = """
# A database in the cloud
Cloud databases are not in `database_sources` (that lists the folder, Docker and this machine). Guide the person to
the Database page's New connection, and say what goes in each field. Never ask for a password or a key in the chat.
- **Amazon RDS and Aurora** (PostgreSQL, MySQL, MariaDB, SQL Server): with an AWS account connected in Tools →
  Cloud, the New connection form lists them under "From your cloud accounts"; a click fills the endpoint, port,
  database and master user. Without one, the RDS console's database page shows the endpoint and port under
  Connectivity & security and the master user under Configuration. The password is the one set at creation, or in
  Secrets Manager when RDS manages it. TLS stays "Verify the server": the app checks RDS certificates against
  Amazon's RDS authorities, which it carries. An Aurora cluster connects by its cluster (writer) endpoint.
  A database marked private is not reachable from the internet: the person opens a tunnel to localhost (AWS SSM port
  forwarding through an instance in its VPC, or SSH through a bastion) and connects to localhost with TLS off.
  A security group that does not allow their address times out: that is the `address` stage.
- **ClickHouse Cloud**: the service's Connect dialog, HTTPS, gives the host (`….clickhouse.cloud`), port 8443, the
  user (`default` unless they made another) and lets them reset the password. Engine ClickHouse, TLS verify.
  The service's IP access list must allow their address. ClickHouse connections are read-only in this app.
- **Google Cloud SQL**: the Cloud SQL Auth Proxy (`cloud-sql-proxy PROJECT:REGION:INSTANCE --port 15432`) encrypts
  the link itself; connect to localhost on that port with TLS off, as a user set in the instance's Users tab.
- **Snowflake, BigQuery, Redshift, Oracle, Trino**: each is an engine of the New connection form, its driver
  installed with one click there. Snowflake takes the account identifier, a warehouse and role, and signs in with
  a password, the browser's SSO or a key pair; BigQuery takes the project and uses the person's gcloud sign-in
  (Application Default Credentials) or a service account's key file; Redshift takes the cluster or workgroup
  endpoint, port 5439. Databricks, Athena, MongoDB and DynamoDB have no engine here yet: say so plainly.
- Once they have saved it, `database_test` on that connection names the stage that fails, if one does.
""".trim(),
        allowedTools = listOf("database_test"),
        keywordHints = Regex("(?i)\\b(cloud|aws|rds|aurora|clickhouse|gcp|google|cloud ?sql|azure|managed|remote|endpoint)"),
    )

    /**
     * The query skill lists six tools, from discovery through sql_check to the show_sql card.
     * Unlike the other regexes, this one ends with a word boundary too, so each keyword must stand
     * as a whole word. "per" and "by" match in "sales per day" or "group by" but not in "percent"
     * or "bytes", and "table" does not match "tables", "list" does not match "listed".
     */
    val querySkill: SessionSkill = SessionSkill(
        id = "query",
        description = "answer a question with SQL as a card the person edits and runs, on one source or across several with @",
        body = """
# Answering with SQL (SuperSQL)
- Each saved connection has a handle; in SQL, `@shop.orders` is the orders table of the connection `shop`, and
  `@shop.public.orders` names its schema too. `database_sources` lists the handles.
- Look before you write: `sql_tables` and `sql_columns` to find where the data is, `sql_describe` for its columns
  and keys. Never guess a column.
- One source: write that engine's own SQL (load its dialect skill), with @ on its tables or `source` given. Check
  it with `sql_check`, written without the @ prefixes, before you show it.
- Two sources or more: write DuckDB's SQL and name every table with @; each is brought to this machine and joined
  there. A table is brought whole up to 250,000 rows, so filter and pick columns at the source when a table is
  large: `@shop(SELECT id, total FROM orders WHERE placed >= DATE '2026-01-01')` runs that query there, in its own
  SQL, and brings only its rows. Give it an alias: `@shop(…) o`.
- Then `show_sql` with a short title and one sentence on what it returns. The person edits and runs it on the
  card; you never see the rows unless they paste them.
- A question about the data itself ("how many", "which", "top", "trend"): answer with a card, not with prose
  about SQL. Writing data: only on a connection that allows writes, one source, and say what it changes.
""".trim(),
        allowedTools = listOf("database_sources", "sql_tables", "sql_describe", "sql_columns", "sql_check", "show_sql"),
        keywordHints = Regex("(?i)\\b(sql|query|select|join|count|how many|top|which|list|show|sum|average|revenue|rows|table|trend|per|by)\\b"),
    )

    /**
     * The order is setup, trouble, cloud, query, and DatabaseAgent appends the SQL agent's skills
     * after these. This property must stay below the four skills: an object's properties
     * initialize top to bottom, so if it were declared earlier it would read them before they are
     * set and hold nulls.
     */
    val allSkills: List<SessionSkill> = listOf(setupSkill, troubleSkill, cloudSkill, querySkill)
}
