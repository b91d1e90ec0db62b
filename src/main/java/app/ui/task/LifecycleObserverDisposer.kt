/*
 * Detaches a lifecycle observer from its owner when a disposable effect leaves composition, so it
 * stops receiving lifecycle events.
 */
package app.ui.task

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
