/*
 * Builds the view model from a container and two keys, whatever class is requested.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.di.AppContainer
import app.ui.backstack.BackStackViewModel

/**
 * Creates a BackStackViewModel from the container and two string arguments.
 */
internal class ParamViewModelFactory(
    private val appContainer: AppContainer,
    private val keyA: String,
    private val keyB: String
) : ViewModelProvider.Factory {
    /**
     * The unchecked cast holds only when the caller asks for BackStackViewModel or one of its
     * supertypes.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        BackStackViewModel(appContainer, keyA, keyB) as T
}
