/*
 * Shows state.themeDark in an AppTextField and passes each edit to onValueChange. The field is
 * never marked as an error.
 */
package app.ui.settings

import androidx.compose.runtime.Composable
import app.ui.components.AppTextField

/**
 * 主题设置项的输入框逻辑
 */
private class ThemeDarkItemContent(
    val state: SettingsState,
    val onValueChange: (String) -> Unit,
) {
    @Composable
    fun Content() {
        AppTextField(
            value = state.themeDark,
            onValueChange = onValueChange,
            isError = false,
        )
    }
}
