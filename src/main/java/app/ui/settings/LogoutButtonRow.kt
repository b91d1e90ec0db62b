/*
 * Builds the two-button row of the logout confirmation. Both buttons pass the shared
 * MutableState<Boolean> to updateFlag with false, and only the logout button then calls onConfirm.
 */
package app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.ui.components.AppButton
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle

/**
 * 取消方法
 */
private fun hideDialog(state: MutableState<Boolean>) = updateFlag(state, false)
/**
 * 关闭对话框并退出登录
 */
private fun confirmLogout(onConfirm: () -> Unit, state: MutableState<Boolean>) {
    // updateFlag runs first, so onConfirm is invoked only after it returns.
    updateFlag(state, false)
    onConfirm()
}

/**
 * 退出登录确认对话框的按钮行
 */
private class LogoutButtonRow(
    val state: MutableState<Boolean>,
    val onConfirm: () -> Unit,
) {
    /**
     * This must be called in a RowScope. Each button takes weight(1f), so in a 300dp row with
     * nothing else in it, each button gets 150dp.
     */
    @Composable
    fun RowScope.RowContent() {
        AppButton(
            text = "取消",
            onClick = { hideDialog(state) },
            modifier = Modifier.weight(1f),
            style = ButtonStyle.Ghost,
            size = ButtonSize.Lg,
            nodeId = "settings-screen.settings-screen.button",
        )
        // 退出登录按钮
        AppButton(
            text = "退出登录",
            onClick = { confirmLogout(onConfirm, state) },
            modifier = Modifier.weight(1f),
            size = ButtonSize.Lg,
            nodeId = "settings-screen.settings-screen.button-2",
        )
    }
}
