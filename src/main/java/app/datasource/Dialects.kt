package app.datasource

/** The SQL contract for a connection, or a failure naming the engine when it runs commands instead. */
internal fun ConnectionBuilder.asDialect(): SqlDialect =
    this as? SqlDialect
        ?: ConnectionValidator.fail("${engineInfo.title} runs commands, not SQL: use its console and key list.")
