/*
 * Column content for the checkout card that passes the state's items and count, plus the
 * item-click and submit callbacks, straight to renderItems.
 */
package app.ui.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class CheckoutCardContent(
    private val state: CheckoutState,
    private val onItemClick: (Int) -> Unit,
    private val onSubmit: () -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(columnScope: ColumnScope) {
        renderItems(state.items, state.count, onItemClick, onSubmit)
    }
}
