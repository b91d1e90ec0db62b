/*
 * Effect result whose dispose does nothing, for effects with no cleanup.
 */
package app.ui.scan

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffect : DisposableEffectResult {
    override fun dispose() {
    }
}
