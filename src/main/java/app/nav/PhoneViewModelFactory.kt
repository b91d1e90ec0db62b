/*
 * A factory that ignores the requested class and extras and always builds a PhoneBindViewModel
 * from the container. Callers must request that type, because the result is cast to T unchecked.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppContainer
import app.login2.PhoneBindViewModel

internal class PhoneViewModelFactory(
    private val appContainer: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return PhoneBindViewModel(appContainer) as T
    }
}
