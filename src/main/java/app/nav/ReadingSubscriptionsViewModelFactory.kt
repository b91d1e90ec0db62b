/*
 * Factory that builds the reading-subscription view model from the shared services (the
 * subscriptions' ReadingViewModelFactory under a name of its own).
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.reader.ReadingViewModel
import app.startup.AppServices

/**
 * 开通阅读 ViewModel 的工厂.
 */
class ReadingSubscriptionsViewModelFactory(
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
