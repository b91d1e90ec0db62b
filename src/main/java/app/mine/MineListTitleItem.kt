/*
 * Renders the screen state's error text as a clickable link inside a lazy list item, and forwards
 * taps to onClick.
 */
package app.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.EmptyState2

class MineListTitleItem(
    private val state: MineState,
    private val onClick: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        EmptyState2.link(
            text = state.error,
            onClick = onClick,
        )
    }
}
