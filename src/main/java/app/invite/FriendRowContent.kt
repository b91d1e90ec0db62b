/*
 * Renders one friend row, vertically centered: on the left, a title built from the name; on the
 * right, a count looked up by that same name in state.invitees.
 */
package app.invite

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.components.AppText
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

class FriendRowContent(
    private val name: String,
    private val colors: AppColors,
    private val state: InviteState
) {

    @Composable
    fun renderFriendRow(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = SizeTokens.cardPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this text all the width left after the count, which keeps the count
            // pinned to the end of the row.
            AppText(
                text = formatJoinDate(name),
                modifier = Modifier.weight(1f),
                style = AppTheme.getType().title,
                color = colors.titleColor()
            )
            val count = state.invitees[name]
            // A missing key yields null and falls back to the unavailable text; a count of 3
            // renders as 3 followed by the unit suffix.
            val countText = count?.let { "${it}人" } ?: "人数暂不可用"
            AppText(
                text = countText,
                style = AppTheme.getType().body,
                color = colors.hintColor()
            )
        }
    }

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        renderFriendRow(scope)
    }
}
