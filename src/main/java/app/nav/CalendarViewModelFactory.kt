/*
 * Builds CalendarViewModel from the app container for the lifecycle ViewModelProvider.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.calendar.CalendarViewModel
import app.di.AppContainer

class CalendarViewModelFactory(
    private val appContainer: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // modelClass is not checked, so any requested T receives a CalendarViewModel cast to T.
        return CalendarViewModel(appContainer) as T
    }
}
