/*
 * Holds Compose-observable state for one banner's detail and starts loading it from the banner
 * repository as soon as the view model is created. load() can be called again later to retry.
 */
package app.ui.banner

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.DiscoveryBanner
import app.net.ApiCall
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.LoadResult
import kotlinx.coroutines.launch

class BannerDetailViewModel(
    private val container: AppServices,
    private val bannerId: String,
) : ViewModel() {
    var detail by mutableStateOf<DiscoveryBanner?>(null)
    var loading by mutableStateOf(true)
    var errorMessage by mutableStateOf<String?>(null)

    init {
        load()
    }

    fun load() {
        // Both fields are reset before the coroutine starts, so the UI shows loading right away
        // and drops any earlier error.
        loading = true
        errorMessage = null
        viewModelScope.launch {
            when (val result = ApiCall { container.bannerRepository.getBanner(bannerId) }) {
                is LoadResult.Success -> detail = result.data
                is LoadResult.Failure -> errorMessage = ErrorMessages.messageFor(result.error)
            }
            // This runs after either branch, so loading always ends. On failure, detail keeps
            // whatever value it held before.
            loading = false
        }
    }
}
