/*
 * Shows the current DiscoverState message as a MessageBanner item in a lazy list, with the banner
 * action going to onAction.
 */
package app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.MessageBanner

/** 列表中的消息提示 item。 */
internal class DiscoverLazyItem(
    private val onAction: () -> Unit,
    private val state: DiscoverState,
) {
    @Composable
    fun LazyItemScope.renderItem() {
        MessageBanner(message = state.message, onAction = onAction)
    }

    /**
     * Passes the given scope in as receiver, so renderItem can be called from outside an extension
     * context.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.renderItem()
    }
}
