/*
 * Shows state.voiceAnnouncement in an AppTextField and forwards each edit to onValueChange. The
 * field never signals an error state.
 */
package app.ui.settings

import androidx.compose.runtime.Composable
import app.ui.components.AppTextField

/**
 * 语音播报设置逻辑类
 */
private class VoiceAnnouncementItemContent(
    val state: SettingsState,
    val onValueChange: (String) -> Unit,
) {
    @Composable
    fun Content() {
        AppTextField(
            value = state.voiceAnnouncement,
            onValueChange = onValueChange,
            isError = false,
        )
    }
}
