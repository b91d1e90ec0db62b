/*
 * Renders each invitee as one full-width row with an avatar, then the name over its status, then
 * the join date. Consecutive rows are separated by an inset divider. Rows follow list order, so an
 * empty list emits nothing and a single invitee gets no divider. Every value shown is read from
 * the InviteeItem, and the rows are emitted directly rather than through the passed scope.
 */
package app.invite

import app.model.InviteeItem
import app.ui.components.AppAvatar
import app.ui.components.AppDivider
import app.ui.components.AppText

import app.theme.AppColors
import app.theme.AppDimens
import app.theme.AppTheme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.core.AppInfo
import app.util.DateFormatter

class InviteeListCardContent(private val invitees: List<InviteeItem>, private val colors: AppColors) {

    @Composable
    fun content(scope: ColumnScope) { invitees.forEachIndexed { index, item -> run {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppDimens.listItemHorizontalPadding(), vertical = AppDimens.listItemVerticalPadding()),
            horizontalArrangement = Arrangement.spacedBy(AppDimens.listItemSpacing()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar value is passed through AppInfo.resolveUrl before display, at a fixed 36
            // dp size.
            AppAvatar(
                image = AppInfo.resolveUrl(item.avatar()),
                size = 36.dp
            )
            // Weight 1f gives this column whatever width the avatar and date leave. A long
            // nickname therefore ellipsizes on a single line instead of pushing the date out of
            // the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                AppText(
                    text = item.nickname(),
                    style = AppTheme.typography().subtitle(),
                    color = colors.textPrimary(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                InviteStatus(item)
            }
            // The date keeps its natural width at the row's end, and DateFormatter turns joinedAt
            // into text.
            AppText(
                text = DateFormatter.format(item.joinedAt()),
                style = AppTheme.typography().body(),
                color = colors.textTertiary()
            )
        }
        // Divider between rows, not after the last one.
        if (index < invitees.lastIndex) {
            // The divider uses the rows' horizontal padding, so its ends line up with the row
            // content. With three invitees, dividers follow only indices 0 and 1, since lastIndex
            // is 2.
            AppDivider(Modifier.padding(horizontal = AppDimens.listItemHorizontalPadding()))
        }
    } } }

}
