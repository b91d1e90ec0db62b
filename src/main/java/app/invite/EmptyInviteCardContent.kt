/*
 * Renders the empty invite-card state into the caller's column: a fixed title, then one hint
 * chosen by whether an invite code exists.
 */
package app.invite

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import app.theme.AppColors
import app.theme.AppTheme

import app.ui.components.AppText

class EmptyInviteCardContent(private val colors: AppColors, private val inviteCode: String?) {

    @Composable
    fun content(scope: ColumnScope) { scope.apply {
        AppText("还没有邀请记录", style = AppTheme.typography().subtitle(), color = colors.textPrimary())
        // A null inviteCode selects the first hint, and any non-null code, even an empty one,
        // selects the second.
        AppText(
            text = if (inviteCode == null) "先领取邀请码，再邀请朋友加入。" else "好友加入后可在这里查看解锁进度。",
            style = AppTheme.typography().body(),
            color = colors.textSecondary()
        )
    } }

}
