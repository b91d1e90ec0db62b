/*
 * Binds state.clickSound to an AppTextField and hands every edit to onValueChange unchanged, with
 * isError fixed at false.
 */
package app.ui.settings

import androidx.compose.runtime.Composable
import app.ui.components.AppTextField

/**
 * 点击音效设置项的输入框逻辑
 */
private class ClickSoundItemContent(
    val state: SettingsState,
    val onValueChange: (String) -> Unit,
) {
    @Composable
    fun Content() {
        AppTextField(
            value = state.clickSound,
            onValueChange = onValueChange,
            isError = false,
        )
    }
}
