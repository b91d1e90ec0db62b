/*
 * Shows the no-products placeholder with a fixed title. Its secondary line depends on whether
 * state.query() is blank or holds a search term.
 */
package app.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.EmptyState2
import app.ui.components.showEmpty
import app.ui.shop.ShopViewState

class EmptyStateContent(
    private val state: ShopViewState,
) {
    @Composable
    fun LazyItemScope.showEmptyState() {
        EmptyState2.showEmpty(
            "暂时没有可兑换的商品",
            docs = if (state.query().isBlank()) "有新好物后会在这里展示" else "换个关键词试试",
        )
    }
}
