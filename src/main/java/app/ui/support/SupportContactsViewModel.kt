/*
 * State of the support contacts page for one source: the provider from /app/me's support
 * directory, or, for the official source without one, the provider built from the client
 * config's platform settings.
 */
package app.ui.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.PlatformInfo
import app.model.SupportProvider
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.launch

class SupportContactsViewModel(
    private val container: AppContainer,
    private val source: String,
) : ViewModel() {
    var isLoading by mutableStateOf(true)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var provider by mutableStateOf<SupportProvider?>(null)
        private set

    init { load() }

    fun load() {
        isLoading = true
        errorMessage = null
        viewModelScope.launch {
            when (val result = container.sessionService.syncProfile()) {
                is LoadResult.Success -> provider = result.value.supportDirectory?.findBySource(source)
                    ?: SupportProvider.fromPlatform(container.updateChecker.loadDecision()?.platform ?: PlatformInfo.DEFAULT)
                        .takeIf { source == "official" }
                is LoadResult.Failure -> errorMessage = ErrorMessages.format(result.error)
            }
            isLoading = false
        }
    }
}
