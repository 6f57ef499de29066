package com.altatix.datasource.index

/** How a planner produces its [IndexPlan]s: the EXPLAIN statement it issues for a probe ([name]), and
 *  whether that actually executes the query ([executes]) or only plans it. */
data class PlanMethod(val name: String, val executes: Boolean)
