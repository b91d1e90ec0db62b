/*
 * Shuts down the given executor on disposal; tasks already queued still run, and new ones are
 * rejected.
 */
package app.scan

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

private class ExecutorDisposable(
    private val service: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        service.shutdown()
    }
}
