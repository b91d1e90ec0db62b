/*
 * Wraps a flow so that every collection passes through a BooleanFilterCollector before it reaches
 * the caller.
 */
package app.nav

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PageAdFlow(private val flow: Flow<Any?>) : Flow<Any?> {
    // Passes on only the values that are true.
    override suspend fun collect(collector: FlowCollector<Any?>) {
        flow.collect(BooleanFilterCollector(collector))
    }
}
