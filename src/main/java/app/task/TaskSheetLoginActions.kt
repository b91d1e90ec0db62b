/*
 * Renders a sign-in prompt's two buttons in the caller's column: a primary button wired to
 * onLogin, then a quiet-style button wired to onLater.
 */
package app.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppBlockButton
import app.ui.components.ButtonStyle

private class TaskSheetLoginActions(
    private val onLogin: () -> Unit,
    private val onLater: () -> Unit
) {
    @Composable
    fun ColumnScope.renderActions() {
        AppBlockButton(text = "登录后报名", onClick = onLogin)
        AppBlockButton(text = "稍后再说", style = ButtonStyle.Quiet, onClick = onLater)
    }

}
