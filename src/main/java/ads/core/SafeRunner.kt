/*
 * Runs a suspend block and returns the given fallback when it throws, logging the error, while
 * cancellation exceptions are rethrown so coroutine cancellation still works.
 */
package ads.core

import android.util.Log
import java.util.concurrent.CancellationException

internal object SafeRunner {
    suspend fun <T> runSafely(name: String, default: T, block: suspend () -> T): T =
        try {
            block()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Throwable) {
            Log.e("ad-sdk", "$name 抛出异常，本次广告按失败处理", exception)
            default
        }
}
