/*
 * Renders the screen state's error text as an error notice inside a lazy list item (nothing
 * without an error), and forwards its retry tap to onClick.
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
        EmptyState2.errorNotice(
            message = state.error,
            onClick = onClick,
        )
    }
}
