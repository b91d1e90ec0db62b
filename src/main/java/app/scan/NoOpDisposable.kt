/*
 * A disposal result that does nothing, for effects with nothing to release.
 */
package app.scan

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
