/*
 * Builds the two-button row of the account deletion confirmation. Both buttons pass the shared
 * MutableState<Boolean> to setDialogVisible with false, and only the permanent-delete button then
 * calls onConfirm.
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
private fun hideDialog(state: MutableState<Boolean>) = setDialogVisible(state, false)
/**
 * 关闭对话框并执行注销
 */
private fun confirmDelete(onConfirm: () -> Unit, state: MutableState<Boolean>) {
    // The flag update is requested first, so onConfirm always runs after it.
    setDialogVisible(state, false)
    onConfirm()
}

/**
 * 注销账户确认对话框的按钮行
 */
private class AccountDeletionButtonRow(
    val onConfirm: () -> Unit,
    val state: MutableState<Boolean>,
) {
    /**
     * This is an extension on RowScope, so it must be called inside a Row. Each button takes
     * weight(1f), so they split the width evenly.
     */
    @Composable
    fun RowScope.RowContent() {
        AppButton(
            text = "取消",
            modifier = Modifier.weight(1f),
            style = ButtonStyle.Ghost,
            size = ButtonSize.Lg,
            onClick = { hideDialog(state) },
            nodeId = "settings-screen.account-deletion-screen.button",
        )
        // 永久删除按钮
        AppButton(
            text = "永久注销",
            modifier = Modifier.weight(1f),
            size = ButtonSize.Lg,
            onClick = { confirmDelete(onConfirm, state) },
            nodeId = "settings-screen.account-deletion-screen.button-2",
        )
    }
}
