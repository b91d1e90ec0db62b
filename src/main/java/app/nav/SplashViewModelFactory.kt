/*
 * Factory that builds the splash view model from the shared services.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.splash.SplashViewModel
import app.startup.AppServices

/**
 * 开屏页 ViewModel 的工厂.
 */
class SplashViewModelFactory(
    /**
     * 服务集.
     */
    private val services: AppServices,
) : ViewModelProvider.Factory {
    /**
     * 创建开屏页 ViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // modelClass and extras are not read; each call builds a new SplashViewModel and casts it
        // to T.
        @Suppress("UNCHECKED_CAST")
        return SplashViewModel(services) as T
    }
}
