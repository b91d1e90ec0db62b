/*
 * Ends a lifecycle subscription when a Compose DisposableEffect leaves composition, by removing
 * the given observer from the owner's lifecycle.
 */
package app.ui.shop

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
