/*
 * Builds an EnrollmentViewModel for one enrollment id from the app container. create ignores
 * modelClass and extras and casts the new instance to the requested type, so callers must ask for
 * EnrollmentViewModel.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppContainer
import app.ui.task.EnrollmentViewModel

internal class WalletViewModelFactory(
    private val appContainer: AppContainer,
    private val enrollmentId: String,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        EnrollmentViewModel(appContainer, enrollmentId) as T
}
