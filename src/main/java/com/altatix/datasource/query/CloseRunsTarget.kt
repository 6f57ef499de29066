/*
 * Lets QueryManager.closeRunsOn be passed wherever a (String) -> Unit callback is expected.
 */
package com.altatix.datasource.query

internal class CloseRunsTarget(private val receiver: QueryManager) : (String) -> Unit {
    override fun invoke(p1: String) = receiver.closeRunsOn(p1)
}
