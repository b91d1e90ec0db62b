/*
 * Renders the app banner as the body of animated navigation content, called from
 * AppNavComposables' lambda.
 */
package app.nav

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import app.ui.AppBanner

object AppNavAnimatedContent {
    @Composable
    fun renderContent(scope: AnimatedVisibilityScope) {
        AppBanner.show()
    }
}
