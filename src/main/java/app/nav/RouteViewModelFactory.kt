/*
 * Creates an AgentViewModel from the app container whatever class is requested, so callers must
 * only use it to request AgentViewModel.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppContainer
import app.ui.channel.AgentViewModel

/**
 * Agent 页面的 ViewModelFactory。
 */
@Suppress("UNCHECKED_CAST")
class RouteViewModelFactory(
    private val container: AppContainer
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return AgentViewModel(container) as T
    }
}
