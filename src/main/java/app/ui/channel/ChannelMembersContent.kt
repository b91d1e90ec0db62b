/*
 * Renders the member section for one leader's branch inside a lazy list item. It shows an error
 * with a retry button, a placeholder while nothing is loaded yet, or a note when there are no
 * members, and adds a pagination footer once a later page exists. Both retry and load-more pass
 * the leader's id to the caller.
 */
package app.ui.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.model.ChannelLeader
import app.model.ChannelMember
import app.ui.components.AppButton
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.EmptyState
import app.ui.components.IconSet
import app.ui.components.PaginationFooter
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

class ChannelMembersContent(
    private val branch: ChannelBranch?,
    private val onRetry: (String) -> Unit,
    private val leader: ChannelLeader,
    private val members: List<ChannelMember>,
    private val onSelect: (String) -> Unit,
    private val state: ChannelState,
) {
    @Composable
    fun renderMembers(item: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(AppTheme.colors.sectionBackground)
                .padding(start = SizeTokens.contentStart, end = SizeTokens.contentEnd),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the first matching case renders, so an error wins over loading and a failed
            // branch always offers retry.
            when {
                branch?.error != null -> {
                    AppText(branch.error, color = AppTheme.colors.errorText, style = AppTheme.type.caption)
                    AppButton("重试此团队", onClick = { onRetry(leader.id) }, style = ButtonStyle.Text, size = ButtonSize.Sm)
                }
                // Because && binds tighter than ||, this means a missing branch or a first-page
                // load: loading at page 0 shows the placeholder, but loading at page 2 falls
                // through.
                branch == null || branch.loading && branch.page == 0 -> EmptyState(icon = IconSet.Record)
                members.isEmpty() -> AppText("暂无团队成员", color = AppTheme.colors.secondaryText, style = AppTheme.type.caption)
            }
            // The footer needs at least one loaded page, no error and more pages remaining, and
            // load-more is not selectable while state.saving is true.
            if (branch != null && branch.page > 0 && branch.error == null && branch.hasMore) {
                PaginationFooter(
                    hasMore = branch.hasMore,
                    loading = branch.loading,
                    keyPrefix = "${leader.id}-${branch.page}",
                    onLoadMore = { onSelect(leader.id) },
                    selectable = !state.saving,
                )
            }
        }
    }
}
