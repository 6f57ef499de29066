package app.datasource

/** `EXPLAIN FORMAT=JSON`: plans the probe without running it. */
internal object ExplainJsonMethod : ExplainPlanner2("EXPLAIN FORMAT=JSON", executes = false)
