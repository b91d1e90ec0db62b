/*
 * Shows an existing invite code in the caller's column with two actions. One copies the code to
 * the clipboard and confirms with a message, and the other calls the caller's retry callback. The
 * class holds no state of its own, and everything it uses arrives through the constructor.
 */
package app.invite

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import app.theme.AppColors
import app.theme.AppTheme

import app.ui.components.ActionButton
import app.ui.components.AppMessageState
import app.ui.components.AppText
import app.ui.components.ButtonVariant

class InviteCodeCardContent(
    private val colors: AppColors,
    private val inviteCode: String,
    private val clipboardManager: ClipboardManager,
    private val messageState: AppMessageState,
    private val onRetry: () -> Unit,
) {

    @Composable
    fun content(scope: ColumnScope) { scope.apply {
        AppText("我的邀请码", style = AppTheme.typography().label(), color = colors.textSecondary())
        AppText(inviteCode, style = AppTheme.typography().title(), color = colors.textPrimary())
        AppText("邀请链接暂未开通，可先复制邀请码给好友，在 App 内填写后关联。", color = colors.textSecondary())
        // The click lambda is remembered with the clipboard, code and message state as keys, so it
        // is rebuilt only when one of them changes.
        ActionButton(
            label = "复制邀请码",
            onClick = remember(clipboardManager, inviteCode, messageState) {
                {
                    // The copy happens before the confirmation message, so the message appears
                    // only after setText has returned.
                    clipboardManager.setText(AnnotatedString(inviteCode))
                    messageState.show("已复制")
                }
            }
        )
        ActionButton(label = "重新加载", onClick = onRetry, variant = ButtonVariant.Quiet)
    } }

}
