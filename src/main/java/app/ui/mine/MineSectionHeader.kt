/*
 * Shows MineState's error as a retry message whose action is onClick; the LazyItemScope argument
 * is accepted but not read.
 */
package app.ui.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.DividerHelper

class MineSectionHeader(
    private val state: MineState,
    private val onClick: () -> Unit
) {

    @Composable
    fun render(item: LazyItemScope) {

        DividerHelper.retryMessage(
            message = state.error,
            onClick = onClick
        )

    }
}
