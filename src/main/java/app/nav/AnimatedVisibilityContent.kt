/*
 * Renders the shared overlay inside an animated-visibility scope, without using the scope itself.
 */
package app.nav

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import app.ui.components.OverlayContent

internal object AnimatedVisibilityContent {
    @Composable
    fun render(scope: AnimatedVisibilityScope) {
        OverlayContent()
    }
}
