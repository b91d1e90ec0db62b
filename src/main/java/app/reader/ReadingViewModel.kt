/*
 * Loads and edits a subscription selection through the banner repository and exposes it as one
 * Compose-observable SubscriptionState. refresh fetches the data and seeds the selection from its
 * category ids, toggleFilterKey changes the selection locally, and loadNextPage sends it with the
 * data's revision and user id. Toggling and saving return early until a load has succeeded,
 * because both need non-null data.
 */
package app.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ApiCall
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import app.ui.reading.SubscriptionState
import kotlinx.coroutines.launch

class ReadingViewModel(private val container: AppContainer): ViewModel() {
    /**
     * Starts with loading false so that the guard in refresh does not block the first call.
     */
    var state by mutableStateOf(SubscriptionState(loading = false))
        private set

    fun refresh() {
        if (state.loading) return
        state = state.copy(loading = true, error = null)
        viewModelScope.launch {
            // On success the whole state is rebuilt rather than copied, so any field not passed
            // here takes its constructor default.
            when (val result = ApiCall { container.bannerRepository.getSubscriptions() }) {
                is LoadResult.Success -> { state = SubscriptionState(loading = false, data = result.value, selected = result.value.categoryIds) }
                is LoadResult.Failure -> { state = state.copy(loading = false, error = ErrorMessages.format(result.error)) }
            }
        }
    }

    fun loadNextPage(force: Boolean = false) {
        val current = state.data ?: return
        // Proceeds only when editable and either forced or enough keys are selected
        if (state.loading || !current.canEdit || !force && !(current.enabled && state.selected.size >= current.minSelected)) return
        // Sets saving, not loading, so refresh and toggleFilterKey are not blocked while the
        // update runs.
        state = state.copy(saving = true, error = null)
        viewModelScope.launch {
            // A forced call, such as clearAll(true), sends an empty set and skips the enabled and
            // minimum-selection checks.
            when (val result = ApiCall { container.bannerRepository.updateSubscriptions(if (force) emptySet<String>() else state.selected, current.revision, current.userId) }) {
                is LoadResult.Success -> { state = state.copy(saving = false, data = result.value, saved = true) }
                is LoadResult.Failure -> { state = state.copy(saving = false, error = ErrorMessages.format(result.error)) }
            }
        }
    }

    fun toggleFilterKey(id: String) {
        if (state.loading) return
        val current = state.data ?: return
        if (!current.enabled || !current.canEdit) return
        state = state.copy(selected = if (state.selected.contains(id)) state.selected - id else state.selected + id, error = null)
    }

    // The subscription screen's names for the calls above.
    fun load() = refresh()

    fun toggle(id: String) = toggleFilterKey(id)

    fun save() = loadNextPage()

    fun clearAll(force: Boolean) = loadNextPage(force)
}
