/*
 * Renders the body of the records empty-state card: a title that depends on whether the user is
 * identified, a fixed explanatory line, and an outline login button wired to onLogin that appears
 * only for users who are not identified.
 */
package app.invite

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppButton
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

class LoginPromptCard(
    private val state: InviteState,
    private val colors: AppColors,
    private val onLogin: () -> Unit
) {

    @Composable
    fun renderLoginPrompt(scope: ColumnScope) {
        with(scope) {
            // The same isIdentified check picks this title and gates the login button below, so
            // the title and the button always change together.
            val title = if (state.isIdentified) "邀请第一位朋友" else "登录后查看邀请记录"
            AppText(
                text = title,
                style = AppTheme.type.title,
                color = colors.titleColor
            )
            AppText(
                text = "好友关联后，即可在这里查看奖励进度。",
                style = AppTheme.type.body,
                color = colors.bodyColor
            )
            if (!state.isIdentified) {
                AppButton(text = "去登录", onClick = onLogin, style = ButtonStyle.Outline)
            }
        }
    }

    @Composable
    operator fun invoke(scope: ColumnScope) {
        renderLoginPrompt(scope)
    }
}
