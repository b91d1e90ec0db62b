/*
 * The shop search's view model: the keyword being typed, the keywords searched so far (newest
 * first, kept while the page lives), the shop's categories to pick one for the list, and the
 * products found for the submitted keyword (GET /app/shop/products?q=), page by page. A failure
 * that needs a login is marked so the screen opens the login page.
 */
package app.ui.shop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.ShopCategory
import app.model.ShopProduct
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

data class ShopSearchState(
    val keyword: String = "",
    val query: String = "",
    val history: List<String> = emptyList(),
    val categories: List<ShopCategory> = emptyList(),
    val products: List<ShopProduct> = emptyList(),
    val page: Int = 0,
    val totalPages: Int = 0,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val loginRequired: Boolean = false,
) {
    val hasMore: Boolean get() = page < totalPages
}

class SearchViewModel(private val container: AppContainer) : ViewModel() {
    var uiState by mutableStateOf(ShopSearchState())
        private set

    private var searchJob: Job? = null

    init {
        viewModelScope.launch {
            val result = container.exchangeRepository.getCategories()
            if (result is LoadResult.Success) uiState = uiState.copy(categories = result.value.sortedBy { it.sort })
        }
    }

    fun onKeywordChange(keyword: String) {
        uiState = uiState.copy(keyword = keyword)
    }

    /** Searches the typed keyword from its first page; a blank keyword searches nothing. */
    fun submit() {
        val query = uiState.keyword.trim()
        if (query.isEmpty()) return
        uiState = uiState.copy(
            query = query,
            history = (listOf(query) + uiState.history.filter { it != query }).take(10),
            products = emptyList(),
            loading = true,
            error = null,
            loginRequired = false,
        )
        load(1)
    }

    fun clearHistory() {
        uiState = uiState.copy(history = emptyList())
    }

    fun loadMore() {
        if (uiState.query.isEmpty() || uiState.loading || uiState.loadingMore || !uiState.hasMore) return
        uiState = uiState.copy(loadingMore = true)
        load(uiState.page + 1)
    }

    fun refresh() {
        if (uiState.query.isEmpty()) return
        uiState = uiState.copy(loading = true, error = null, loginRequired = false)
        load(1)
    }

    private fun load(page: Int) {
        val query = uiState.query
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            when (val result = container.exchangeRepository.getProducts(page = page, query = query)) {
                is LoadResult.Success -> uiState = uiState.copy(
                    products = if (page == 1) result.value.items else uiState.products + result.value.items,
                    page = result.value.page,
                    totalPages = result.value.totalPages,
                    loading = false,
                    loadingMore = false,
                )
                is LoadResult.Failure -> uiState = uiState.copy(
                    loading = false,
                    loadingMore = false,
                    error = ErrorMessages.format(result.error),
                    loginRequired = result.error.code == 20012,
                )
            }
        }
    }
}
