/*
 * Lets a Compose DisposableEffect unregister a lifecycle observer when the effect leaves
 * composition.
 */
package app.ui.mine

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // This only removes the observer, so the caller must have added it to this owner.
        owner.lifecycle.removeObserver(observer)
    }
}
