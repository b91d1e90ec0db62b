/*
 * Implements collect by wrapping the collector with the caller's coroutine context and passing the
 * wrapper to the subclass's f.
 */
package c6

import d6.t_2
import kotlin.coroutines.coroutineContext

public abstract class a_2<T> : f<T> {

    public abstract suspend fun f(collector: g_2<T>)

    public final override suspend fun collect(collector: g_2<T>) {
        val safeCollector = t_2(collector, coroutineContext)
        try {
            f(safeCollector)
        } finally {
            // Runs even when f throws.
            safeCollector.releaseIntercepted()
        }
    }

}
