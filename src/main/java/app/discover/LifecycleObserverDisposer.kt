/*
 * Removes the given observer from the owner's lifecycle when the DisposableEffect that returned
 * this handle is disposed.
 */
package app.discover

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Compose 生命周期观察释放句柄，集中包装观察者移除时机。
 */
class LifecycleObserverDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
