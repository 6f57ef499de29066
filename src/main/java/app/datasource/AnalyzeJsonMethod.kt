package app.datasource

/**
 * `ANALYZE FORMAT=JSON`: runs the probe and reports its plan as JSON.
 */
object AnalyzeJsonMethod : JsonExplainPlanner("ANALYZE FORMAT=JSON", executes = true)
