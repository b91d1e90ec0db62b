/*
 * Renders a list row that shows `channelState.error` through the shared error state, with
 * `onRetry` wired to its retry action.
 */
package app.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.EmptyState2
import app.ui.components.showError

internal class ChannelMemberListItem(private val channelState: ChannelState, private val onRetry: () -> Unit) {
    @Composable
    fun renderMemberList(item: LazyItemScope): Unit = EmptyState2.showError(channelState.error, onRetry)
}
