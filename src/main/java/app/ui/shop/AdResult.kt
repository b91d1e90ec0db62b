/*
 * The exchange orders page's view model (the screens call it AdResult) and its state (AdSlot):
 * the user's orders page by page from the shop client, filtered by the status the user picks
 * among the filters the server offers; with the filter bar and the list's footer drawn from it.
 */
package app.ui.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.ShopOrder
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.LoadResult
import app.ui.components.FilterRow
import kotlinx.coroutines.launch

/** One status filter of the bar; a null status is all orders. */
data class OrderStatusOption(val label: String, val status: String?)

/**
 * The first entry carries a null code where the others carry a status string.
 */
private val emptyItems = listOf(
    OrderStatusOption("全部", null),
    OrderStatusOption("待处理", "PENDING"),
    OrderStatusOption("待履约", "CONFIRMED"),
    OrderStatusOption("已发货", "SHIPPED"),
    OrderStatusOption("已完成", "DONE"),
)

fun orderFilterOptions(): List<OrderStatusOption> = emptyItems

data class AdSlot(
    val orders: List<ShopOrder> = emptyList(),
    /** The status keys of the server's filters. */
    val statuses: Set<String> = emptySet(),
    val selectedFilter: Int = 0,
    val page: Int = 0,
    val hasMore: Boolean = false,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
)

class AdResult(private val services: AppServices) : ViewModel() {
    var state by mutableStateOf(AdSlot())
        private set

    /** The first page, unless orders are held already. */
    fun load() {
        if (state.orders.isEmpty()) fetch(1)
    }

    fun refresh() {
        state = state.copy(isRefreshing = true)
        fetch(1)
    }

    fun loadMore() {
        if (state.hasMore && !state.isLoading) fetch(state.page + 1)
    }

    fun selectFilter(index: Int) {
        if (index == state.selectedFilter) return
        state = state.copy(selectedFilter = index, orders = emptyList())
        fetch(1)
    }

    private fun fetch(page: Int) {
        state = state.copy(isLoading = true, error = null)
        val filter = state.selectedFilter
        val status = orderFilterOptions().getOrNull(filter)?.status
        viewModelScope.launch {
            val result = services.exchangeRepository.getOrders(page, 20, status)
            if (state.selectedFilter != filter) return@launch
            state = when (result) {
                is LoadResult.Success -> {
                    val items = result.value
                    state.copy(
                        orders = if (page == 1) items.items else state.orders + items.items,
                        statuses = items.filterKeys,
                        page = page,
                        hasMore = page < items.totalPages,
                        isLoading = false,
                        isRefreshing = false,
                    )
                }
                is LoadResult.Failure -> state.copy(error = ErrorMessages.format(result.error), isLoading = false, isRefreshing = false)
            }
        }
    }
}

/** The status filters the server offers, the selected one marked. */
@Composable
fun OrderFilterBar(state: AdSlot, onSelectFilter: (Int) -> Unit) {
    val options = orderFilterOptions()
    FilterRow(
        options = options.map { it.label },
        selectedIndex = state.selectedFilter,
        onSelect = onSelectFilter,
        visibleIndices = options.indices.filter { options[it].status.let { s -> s == null || s in state.statuses } },
    )
}

@Composable
fun PaginationFooter(state: AdSlot, onLoadMore: () -> Unit) {
    app.ui.components.PaginationFooter(
        hasMore = state.hasMore,
        isLoading = state.isLoading,
        errorMessage = state.error,
        requestKey = state.page to state.selectedFilter,
        onLoadMore = onLoadMore,
    )
}
