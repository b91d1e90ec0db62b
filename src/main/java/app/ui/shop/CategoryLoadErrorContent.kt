/*
 * Shows a retryable error placeholder whose message is a fixed prefix followed by
 * state.category(); the retry action calls onRetry.
 */
package app.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.EmptyState2
import app.ui.components.show
import app.ui.shop.ShopViewState

class CategoryLoadErrorContent(
    private val onRetry: () -> Unit,
    private val state: ShopViewState,
) {
    @Composable
    fun LazyItemScope.showLoadError() {
        EmptyState2.show(onRetry, message = "分类加载失败：" + state.category())
    }
}
