/*
 * Renders the pagination footer from state's loading, has-more, next-page and total values. The
 * footer is active only when the list is non-empty, not refreshing, and errorMessage is null.
 */
package app.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.PaginationFooter
import app.ui.shop.ShopViewState

class ProductListContent(
    private val state: ShopViewState,
    private val onLoadMore: () -> Unit,
) {
    @Composable
    fun LazyItemScope.showProductList() {
        if (!state.isEmpty() && !state.isRefreshing() && state.errorMessage() == null) PaginationFooter(state.hasMore(), state.isLoading(), requestKey = state.nextPage(), onLoadMore = onLoadMore)
    }
}
