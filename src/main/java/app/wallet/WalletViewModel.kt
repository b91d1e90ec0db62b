/*
 * Loads the wallet summary for display, taking values both from the shared summary observer and
 * from explicit fetches. Observer updates mark the wallet loaded and clear errors. loadWallet runs
 * one fetch at a time, and the loaded flag decides whether a fetch shows the full loading state or
 * a refresh indicator.
 */
package app.wallet

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WalletViewModel(private val container: AppContainer) : ViewModel() {
    private val state = mutableStateOf(WalletState())
    fun getState(): WalletState = state.value

    fun setState(value: WalletState) {
        state.value = value
    }

    private var job: Job? = null

    init {
        // Each emitted summary counts as a successful load, which also ends any first-load
        // spinner.
        container.checkInService.observeSummary(viewModelScope) { summary ->
            setState(
                getState().copy(
                    loading = false,
                    loaded = true,
                    summary = summary,
                    error = null
                )
            )
        }
    }

    private fun loadWallet(forceRefresh: Boolean) {
        // A call made while a fetch runs is dropped, not queued.
        if (job?.isActive == true) return
        // Before the first success, loading is shown; afterwards only forceRefresh sets
        // refreshing, so refresh() reloads with no indicator.
        setState(
            getState().copy(
                loading = !getState().loaded,
                refreshing = forceRefresh && getState().loaded,
                error = null
            )
        )
        job =
            viewModelScope.launch {
                when (val result = container.checkInService.fetchSummary()) {
                    is LoadResult.Success -> {
                        setState(
                            getState().copy(
                                loading = false,
                                refreshing = false,
                                loaded = true,
                                summary = result.data
                            )
                        )
                    }

                    is LoadResult.Failure -> {
                        // The previous summary stays, and only the error text is set.
                        setState(
                            getState().copy(
                                loading = false,
                                refreshing = false,
                                error = ErrorMessages.describe(result.error)
                            )
                        )
                    }
                }
            }
    }

    fun refresh() {
        loadWallet(forceRefresh = false)
    }

    fun forceRefresh() {
        loadWallet(forceRefresh = true)
    }

    fun load() = refresh()

    fun reload() = forceRefresh()

    fun state(): WalletState = getState()
}
