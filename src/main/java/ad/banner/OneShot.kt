/*
 * A value that arrives once through a callback: run hands its block a settle function and
 * suspends until the first settle, whose value it returns; later settles are ignored.
 */
package ad.banner

import kotlinx.coroutines.suspendCancellableCoroutine

internal class OneShot<T> {
    suspend fun run(block: (settle: (T) -> Unit) -> Unit): T = suspendCancellableCoroutine { cont ->
        block(resumeOnceCallback(cont))
    }
}
