/*
 * Camera effect cleanup: dispose sets the shared flag, then unbinds all use cases if the provider
 * is ready.
 */
package app.ui.scan

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

class CameraUnbindEffect(
    private val disposed: Ref.BooleanRef,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        // Set first, so other holders of this Ref see disposal.
        disposed.element = true
        // get() is only called on a finished future, so it cannot block; runCatching swallows its
        // errors.
        if (cameraProviderFuture.isDone) {
            runCatching { cameraProviderFuture.get().unbindAll() }
        }
    }
}
