/*
 * Renders a lazy-list row showing the discover state's wallet error message. Tapping it runs the
 * onClick callback passed in as the retry action.
 */
package app.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.EmptyState2

/**
 * Lazy list item that shows the wallet error with a retry action.
 */
class DiscoverItemBlock(
    private val onClick: () -> Unit,
    private val state: DiscoverState,
) {
    @Composable
    fun renderItem(scope: LazyItemScope) {
        EmptyState2.errorNotice(
            message = state.walletError,
            onClick = onClick,
        )
    }
}
