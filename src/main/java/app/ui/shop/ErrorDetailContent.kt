/*
 * Shows a retryable error placeholder that displays state.errorMessage() exactly as given, with
 * onRetry wired to the retry action.
 */
package app.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.EmptyState2
import app.ui.components.show
import app.ui.shop.ShopViewState

class ErrorDetailContent(
    private val onRetry: () -> Unit,
    private val state: ShopViewState,
) {
    @Composable
    fun LazyItemScope.showErrorDetail() {
        EmptyState2.show(onRetry, message = state.errorMessage())
    }
}
