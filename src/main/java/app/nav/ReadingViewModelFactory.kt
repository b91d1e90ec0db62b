/*
 * Factory that builds the reading-subscription view model from the shared services.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppServices
import app.ui.reading.ReadingViewModel

/**
 * 开通阅读 ViewModel 的工厂.
 */
class ReadingViewModelFactory(
    /**
     * 服务集.
     */
    private val services: AppServices,
) : ViewModelProvider.Factory {
    /**
     * 创建开通阅读 ViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // modelClass and extras are not read; each call builds a new ReadingViewModel and casts it
        // to T.
        @Suppress("UNCHECKED_CAST")
        return ReadingViewModel(services) as T
    }
}
