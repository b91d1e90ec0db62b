/*
 * Renders the header of a channel or team tree section inside a lazy list, using state passed in
 * through the constructor. The header has a title row with a search button and, for the channel
 * tree, an expand or collapse-all toggle, followed by a divider and a compact summary row for the
 * viewer's own profile. The search button copies the current keyword into `searchText` and shows
 * the search field. The toggle flips leaders only by calling `onLeaderIdVisible` once per leader
 * id, so the caller owns `channelState.expanded`.
 */
package app.ui.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.model.ChannelLeader
import app.model.ChannelProfile
import app.ui.components.ActionButton
import app.ui.components.AppButton
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.divider
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.EmptyState2
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * `isChannelTree` picks the header texts and the member-count formula, and it decides whether the
 * toggle can appear. The two `MutableState` fields are written by the search button.
 */
internal class ChannelTreeSectionItem(
    private val cornerRadius: Dp,
    private val title: String,
    private val isChannelTree: Boolean,
    private val leaders: List<ChannelLeader>,
    private val channelState: ChannelState,
    private val profile: ChannelProfile,
    private val searchText: MutableState<String>,
    private val actionsEnabled: Boolean,
    private val hideToggle: Boolean,
    private val onLeaderIdVisible: (String) -> Unit,
    private val searchVisible: MutableState<Boolean>,
) {
    @Composable
    fun renderChannelSection(item: LazyItemScope): Unit =
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(AppTheme.colors.surface, RoundedCornerShape(cornerRadius, cornerRadius, 0.dp, 0.dp))
                    .padding(SizeTokens.instance.spaceS),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    AppText(
                        if (isChannelTree) "渠道组织树" else "我的团队树",
                        color = AppTheme.colors.textPrimary,
                        fontWeight = FontWeight.Bold,
                        style = AppTheme.type.titleMedium,
                    )
                    AppText(
                        if (isChannelTree) "代理 → 团长 → 会员" else "团长 → 本人下属会员",
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.type.bodySmall,
                    )
                }
                ActionButton(
                    AppIcons.Search,
                    "搜索成员",
                    {
                        // The search field opens already filled with `channelState.keyword`.
                        resetSearchState(channelState, searchText, searchVisible)
                    },
                    enabled = actionsEnabled,
                )
                // The toggle is hidden outside the channel tree, when `hideToggle` is set, or when
                // there are no leaders to flip.
                if (isChannelTree && !hideToggle && leaders.isNotEmpty()) {
                    AppButton(
                        if (leaders.any { it.id !in channelState.expanded }) "展开" else "收起",
                        onClick = { notifyVisibleMembers(leaders, channelState, onLeaderIdVisible) },
                        style = ButtonStyle.Text,
                        size = ButtonSize.Sm,
                        enabled = actionsEnabled,
                    )
                }
            }
            EmptyState2.divider()
            // In the channel tree, the count is `leaders.size` plus the `directMemberCount` of the
            // state leader whose `userId` matches the profile, or plus 0 when none match. For
            // example, 3 leaders plus a match with 5 gives 8. Otherwise it is
            // `profile.descendantCount`.
            inputFieldCore(
                title,
                "${if (isChannelTree) leaders.size + (channelState.leaders.firstOrNull { it.userId == profile.userId }?.directMemberCount ?: 0) else profile.descendantCount} 位直属成员",
                roleDisplayName(profile.role),
                profile.avatarUrl,
                0,
                compact = true,
            )
        }
    private companion object {
        fun resetSearchState(
            channelState: ChannelState,
            searchText: MutableState<String>,
            searchVisible: MutableState<Boolean>,
        ): Unit {
            writeTextState(searchText, channelState.keyword)
            writeEnabledState(searchVisible, true)
        }

        // Flips every leader that shares the common state: collapses all when all are expanded, else expands the rest.
        fun notifyVisibleMembers(
            leaders: List<ChannelLeader>,
            channelState: ChannelState,
            onLeaderIdVisible: (String) -> Unit,
        ): Unit {
            // With leaders A and B and only A expanded, `all` is false, so the filter keeps the
            // unexpanded B and only B is flipped. With both expanded, `all` is true and both are
            // passed on.
            leaders.filter { (it.id in channelState.expanded) == leaders.all { leader -> leader.id in channelState.expanded } }
                .forEach { onLeaderIdVisible(it.id) }
        }
    }
}
