/*
 * Shows a pair of login-retry buttons in a column: a primary button that calls onLogin and a
 * quiet-styled button that calls onLater.
 */
package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.ActionButton
import app.ui.components.ButtonVariant

@Composable
private fun ColumnScope.loginRetryActions(
    onLogin: () -> Unit,
    onLater: () -> Unit
) {
    ActionButton("微信登录后报名", onClick = onLogin)
    ActionButton("稍后再说", onClick = onLater, variant = ButtonVariant.Quiet)
}
