/*
 * The shop list's view model and state: categories (GET /app/shop/categories) above a directory of
 * products (GET /app/shop/products) for the selected category and sort, loaded page by page. The
 * selection is by position: category 0 is all products and position i the i-th category; the sort
 * positions follow shopSortOptions. A category handed over by id (from the search page) is selected
 * once the categories are known.
 */
package app.ui.shop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.CurrencyUnit
import app.model.BrandStyle
import app.model.ShopCategory
import app.model.ShopProduct
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Two labels are built from CurrencyUnit.priceLabel() when this top-level list is first
 * initialized, so a later change in that label is not picked up.
 */
private val addressItems = listOf(
    "可兑换",
    "综合",
    "${CurrencyUnit.priceLabel()} ↑",
    "${CurrencyUnit.priceLabel()} ↓",
)

/**
 * Holds four keys, the same count as the label list above.
 */
private val categoryList = listOf("redeemable", "default", "price_asc", "price_desc")

/** The price's unit as the sort labels name it: the coin. */
private fun CurrencyUnit.priceLabel(): String = symbol()

/** The sort labels, by position; categoryList holds the key the server reads for each. */
internal fun shopSortOptions(): List<String> = addressItems

data class ShopViewState(
    val categories: List<ShopCategory> = emptyList(),
    val categoriesError: String? = null,
    val selectedCategory: Int = 0,
    val selectedSort: Int = 1,
    val selectedFilter: Int = 0,
    val products: List<ShopProduct> = emptyList(),
    val page: Int = 0,
    val totalCount: Int = 0,
    val totalPages: Int = 0,
    val isLoadingDirectory: Boolean = true,
    val isLoadingMore: Boolean = false,
    val isRefreshing: Boolean = false,
    val directoryError: String? = null,
    val searchQuery: String = "",
) {
    /** The category bar's labels: all products first, then each category. */
    val categoryTabs: List<String> get() = listOf("全部") + categories.map { it.name }
    val visibleCategoryIds: Set<String> get() = categories.map { it.id }.toSet()
    val selectedIndex: Int get() = selectedSort

    fun category(): String = categoriesError.orEmpty()
    fun errorMessage(): String? = directoryError
    fun query(): String = searchQuery
    fun isLoading(): Boolean = isLoadingMore
    fun hasMore(): Boolean = page < totalPages
    fun nextPage(): Int = page + 1
    fun total(): Int = totalCount
    fun isEmpty(): Boolean = products.isEmpty()
    @JvmName("refreshing")
    fun isRefreshing(): Boolean = isRefreshing
}

class ShopViewModel(
    private val container: AppContainer,
    private val style: () -> BrandStyle,
) : ViewModel() {
    var state by mutableStateOf(ShopViewState())
        private set

    private var pendingCategoryId: String? = null
    private var loadJob: Job? = null

    init {
        loadCategories()
        loadPage(1)
    }

    fun refresh() {
        state = state.copy(isRefreshing = true)
        if (state.categories.isEmpty()) loadCategories()
        loadPage(1)
    }

    fun retryList() {
        if (state.categoriesError != null) loadCategories()
        state = state.copy(isLoadingDirectory = state.products.isEmpty(), directoryError = null)
        loadPage(if (state.products.isEmpty()) 1 else state.nextPage())
    }

    fun loadMore() {
        if (state.isLoadingMore || state.isLoadingDirectory || !state.hasMore()) return
        state = state.copy(isLoadingMore = true)
        loadPage(state.nextPage())
    }

    fun selectCategory(index: Int) {
        if (index == state.selectedCategory) return
        state = state.copy(selectedCategory = index, products = emptyList(), isLoadingDirectory = true, directoryError = null)
        loadPage(1)
    }

    fun selectSort(index: Int) {
        if (index == state.selectedSort) return
        state = state.copy(selectedSort = index, products = emptyList(), isLoadingDirectory = true, directoryError = null)
        loadPage(1)
    }

    /** Selects the category of the id, or waits for the categories when they are not loaded yet. */
    fun selectCategoryById(id: String) {
        val index = state.categories.indexOfFirst { it.id == id }
        if (index < 0) pendingCategoryId = id else selectCategory(index + 1)
    }

    private fun loadCategories() {
        viewModelScope.launch {
            when (val result = container.exchangeRepository.getCategories()) {
                is LoadResult.Success -> {
                    state = state.copy(categories = result.value.sortedBy { it.sort }, categoriesError = null)
                    pendingCategoryId?.let { id ->
                        pendingCategoryId = null
                        selectCategoryById(id)
                    }
                }
                is LoadResult.Failure -> state = state.copy(categoriesError = ErrorMessages.format(result.error))
            }
        }
    }

    private fun loadPage(page: Int) {
        val category = state.categories.getOrNull(state.selectedCategory - 1)?.id
        val sort = categoryList.getOrElse(state.selectedSort) { "default" }
        val pageSize = style().getPageMeta("shop").readIntOrDefault("page_size", 20)
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            when (val result = container.exchangeRepository.getProducts(page, pageSize, category, null, sort)) {
                is LoadResult.Success -> {
                    val data = result.value
                    state = state.copy(
                        products = if (page == 1) data.items else state.products + data.items,
                        page = data.page,
                        totalCount = data.total,
                        totalPages = data.totalPages,
                        isLoadingDirectory = false,
                        isLoadingMore = false,
                        isRefreshing = false,
                        directoryError = null,
                    )
                }
                is LoadResult.Failure -> state = state.copy(
                    isLoadingDirectory = false,
                    isLoadingMore = false,
                    isRefreshing = false,
                    directoryError = ErrorMessages.format(result.error),
                )
            }
        }
    }
}
