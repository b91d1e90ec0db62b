/*
 * Exposes a composable lambda on AnimatedVisibilityScope that hands its scope to
 * AppNavAnimatedContent for rendering.
 */
package app.nav

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

object AppNavComposables {
    val animatedContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        AppNavAnimatedContent.renderContent(this)
    }
}
