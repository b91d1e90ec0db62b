package app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.AppText

/**
 * Singleton composable lambdas for SupportContactsScreen
 */
object SupportContactsSingletons {

    /**
     * Content of the header item of the contacts list.
     */
    val headerLambda: @Composable LazyItemScope.() -> Unit = {
        AppText("选择联系方式")
    }

}
