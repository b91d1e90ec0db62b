/*
 * Provides two composable lazy-list item lambdas, one drawing the reading image and one showing a
 * notice text in the theme's body typography.
 */
package app.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.theme.AppTheme
import app.ui.components.AppImage
import app.ui.components.AppText
import app.ui.components.ImageSource

internal object ReadingSubscriptionComposables {
    val subscriptionItemLambda: @Composable LazyItemScope.() -> Unit = {
        AppImage(ImageSource.Reading)
    }
    val subscriptionHeaderLambda: @Composable LazyItemScope.() -> Unit = {
        AppText("阅读订阅暂未开放", style = AppTheme.typography.body)
    }
}
