/*
 * Compose disposal result: on disposal it sets the shared cancelled flag, then unbinds all camera
 * use cases if the provider future has already completed.
 */
package app.scan

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import b3.a_2
import kotlin.jvm.internal.Ref

private class CameraUnbindDisposable(
    private val cancelled: Ref.BooleanRef,
    private val future: a_2<*>,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        cancelled.element = true
        // Only a finished future is read, so get() cannot block here; runCatching swallows
        // failures from get, the cast or unbindAll.
        if (future.isDone) {
            runCatching {
                val provider = future.get() as ProcessCameraProvider
                provider.unbindAll()
            }
        }
    }
}
