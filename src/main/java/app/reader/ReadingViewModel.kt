package app.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import core.AppContainer
import core.Result
import errors.ErrorMapper
import kotlinx.coroutines.launch

class ReadingViewModel(private val container: AppContainer): ViewModel() {
    var state by mutableStateOf(ReadingViewState())
        private set

    fun refresh() {
        if (state.loading) return
        // Marking loading before launching makes further refresh calls return early until this
        // request finishes.
        state = state.copy(loading = true, error = null)
        viewModelScope.launch {
            when (val result = container.readingRepository().getSubscriptions()) {
                is Result.Success -> { state = ReadingViewState(loading = false, subscriptions = result.value, filterKeys = result.value.categoryIds) }
                is Result.Failure -> { state = state.copy(loading = false, error = ErrorMapper.message(result.error)) }
            }
        }
    }

    fun loadNextPage(force: Boolean = false) {
        // Does nothing until subscriptions have been loaded.
        val current = state.subscriptions ?: return
        // Proceeds only when editable and either forced or enough keys are selected
        if (state.loading || !current.canEdit || !force && !(current.enabled && state.filterKeys.size >= current.minSelected)) return
        state = state.copy(loadingMore = true, error = null)
        viewModelScope.launch {
            // A forced update sends an empty set instead of the current selection.
            when (val result = container.readingRepository().updateSubscriptions(if (force) emptySet<String>() else state.filterKeys, current.revision, current.userId)) {
                is Result.Success -> { state = state.copy(loadingMore = false, subscriptions = result.value, loaded = true) }
                is Result.Failure -> { state = state.copy(loadingMore = false, error = ErrorMapper.message(result.error)) }
            }
        }
    }

    fun toggleFilterKey(id: String) {
        if (state.loading) return
        val current = state.subscriptions ?: return
        // Selection is frozen while subscriptions are disabled or not editable.
        if (!current.enabled || !current.canEdit) return
        state = state.copy(filterKeys = if (state.filterKeys.contains(id)) state.filterKeys - id else state.filterKeys + id, error = null)
    }
}
