package app.datasource

/** `EXPLAIN FORMAT=JSON`: plans the probe without running it. */
internal object ExplainJsonMethod : JsonExplainPlanner("EXPLAIN FORMAT=JSON", executes = false)
