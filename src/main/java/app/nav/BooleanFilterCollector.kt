/*
 * Forwards true values to the wrapped collector and drops false ones; a non-Boolean value fails
 * the cast.
 */
package app.nav

import kotlinx.coroutines.flow.FlowCollector

class BooleanFilterCollector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value as Boolean) {
            collector.emit(value)
        }
    }
}
