/*
 * Effect result that shuts down the given executor when the effect is disposed.
 */
package app.ui.scan

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class ExecutorShutdownEffect(
    private val service: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        service.shutdown()
    }
}
