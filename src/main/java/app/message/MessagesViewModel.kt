/*
 * The message center's models. MessagesViewModel keeps one paged list of personal notifications and
 * CMS messages, filtered by source ("personal" or a message category), with the unread count of the
 * personal ones. Every change replaces the state with a copy, and one load runs at a time: a new
 * filter cancels the running load, while a refresh or the next page is ignored during one.
 * MessageDetailViewModel loads one message, which marks a personal notification read.
 */
package app.message

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.ContentMessage
import app.model.ContentMessageDetail
import app.model.CouponCategory
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

data class MessagesUiState(
    val items: List<ContentMessage> = emptyList(),
    val filters: List<CouponCategory> = emptyList(),
    /** The selected filter's key; null is every source. */
    val source: String? = null,
    val page: Int = 0,
    val hasMore: Boolean = false,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val loadMoreError: String? = null,
    val unreadCount: Int = 0,
)

class MessagesViewModel(private val container: AppContainer) : ViewModel() {
    var state by mutableStateOf(MessagesUiState())
        private set

    private var loadJob: Job? = null

    init {
        select(null)
    }

    fun select(source: String?) {
        loadJob?.cancel()
        state = state.copy(
            source = source, items = emptyList(), page = 0, hasMore = false, isLoading = true,
            isRefreshing = false, isLoadingMore = false, errorMessage = null, loadMoreError = null,
        )
        loadJob = viewModelScope.launch { load(1) }
    }

    fun refresh() {
        if (loadJob?.isActive == true) return
        state = state.copy(isRefreshing = true, errorMessage = null, loadMoreError = null)
        loadJob = viewModelScope.launch { load(1) }
    }

    /** Back on the list, e.g. from a notification that was read since: the first page again. */
    fun resume() {
        if (state.page > 0) refresh()
    }

    fun loadMore() {
        if (!state.hasMore || loadJob?.isActive == true) return
        state = state.copy(isLoadingMore = true, loadMoreError = null)
        loadJob = viewModelScope.launch { load(state.page + 1) }
    }

    private suspend fun load(page: Int) {
        when (val result = container.messageService.listNotifications(page, PAGE_SIZE, state.source)) {
            is LoadResult.Success -> state = state.copy(
                items = if (page == 1) result.value.items else state.items + result.value.items,
                filters = result.value.filters,
                page = page,
                hasMore = result.value.hasMorePages,
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
            )
            // A failed first page shows the error in place of the list; a failed next page keeps
            // the list and offers a retry in the footer.
            is LoadResult.Failure -> state = if (page == 1) {
                state.copy(isLoading = false, isRefreshing = false, errorMessage = ErrorMessages.format(result.error))
            } else {
                state.copy(isLoadingMore = false, loadMoreError = ErrorMessages.format(result.error))
            }
        }
        if (page == 1) {
            (container.messageService.getUnreadCount() as? LoadResult.Success)?.let { state = state.copy(unreadCount = it.value) }
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}

class MessageDetailViewModel(private val container: AppContainer, private val id: String) : ViewModel() {
    var detail by mutableStateOf<ContentMessageDetail?>(null)
        private set
    var loading by mutableStateOf(true)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    init {
        load()
    }

    fun load() {
        loading = true
        errorMessage = null
        viewModelScope.launch {
            when (val result = container.messageService.markRead(id)) {
                is LoadResult.Success -> detail = result.value
                is LoadResult.Failure -> errorMessage = ErrorMessages.format(result.error)
            }
            loading = false
        }
    }
}
