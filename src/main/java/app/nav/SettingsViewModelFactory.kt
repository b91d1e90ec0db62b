/*
 * Supplies a ViewModelProvider.Factory that builds a SettingsViewModel from the app container and
 * the UserPrefs passed in.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.ui.UserPrefs
import app.startup.AppContainer
import app.ui.settings.SettingsViewModel

/**
 * Nav 层设置页 ViewModel 工厂，注入容器与用户偏好依赖。
 */
class SettingsViewModelFactory(
    private val container: AppContainer,
    private val prefs: UserPrefs
) : ViewModelProvider.Factory {
    /**
     * modelClass and extras are ignored, so this factory suits only requests for
     * SettingsViewModel, because the cast is unchecked.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // 创建设置页 ViewModel，注入容器与用户偏好
        return SettingsViewModel(container, prefs) as T
    }
}
