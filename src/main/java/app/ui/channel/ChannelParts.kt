/*
 * ChannelContent's parts under the names and forms it calls them by: the item classes of its
 * version (card, tabs, search banner, tree title, branch and list footers, hints and empty states),
 * rows over ChannelTreeRow for the leaders and members, and the branch's paging for ChannelScreen.
 */
package app.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp
import app.model.ChannelLeader
import app.model.ChannelMember
import app.model.ChannelProfile
import app.ui.components.formatPlain

/** A flag of the item classes' version that opens what ChannelContent keeps when it is set. */
private class OpenOnSet<T>(private val initial: T, private val open: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = initial
        set(v) { open(v) }
    override fun component1() = value
    override fun component2(): (T) -> Unit = { value = it }
}

@Composable
internal fun LazyItemScope.ChannelProfileCard(cornerRadius: Dp, profile: ChannelProfile, showInvite: Boolean, onInvite: () -> Unit, enabled: Boolean, isAgent: Boolean, title: String, onPoints: () -> Unit) =
    ChannelTeamItem(cornerRadius, profile, showInvite, onInvite, enabled, isAgent, title, OpenOnSet(false) { if (it) onPoints() })

@Composable
internal fun LazyItemScope.ChannelTreeTitle(cornerRadius: Dp, title: String, isAgent: Boolean, leaders: List<ChannelLeader>, state: ChannelUiState, profile: ChannelProfile, enabled: Boolean, searching: Boolean, onToggle: (String) -> Unit, onSearch: () -> Unit) =
    ChannelTreeSectionItem(cornerRadius, title, isAgent, leaders, state, profile, mutableStateOf(""), enabled, searching, onToggle, OpenOnSet(false) { if (it) onSearch() }).renderChannelSection(this)

@Composable
internal fun LazyItemScope.LeaderRow(leader: ChannelLeader, expanded: Boolean, searching: Boolean, onToggle: (String) -> Unit, enabled: Boolean, onOpen: () -> Unit) =
    ChannelLeaderItem(leader, expanded, searching, onToggle, enabled, OpenOnSet<ChannelLeader?>(null) { if (it != null) onOpen() }).renderLeaderItem(this)

@Composable
internal fun MemberRow(member: ChannelMember, enabled: Boolean, onOpen: () -> Unit) =
    inputFieldCore(member.nickname, "${member.userNo} · ${roleLabel(member.role)}", "累计 ${formatPlain(member.total)}", member.avatarUrl, 1, onCheckedChange = onOpen, enabled = enabled, testTag = "channel-member-${member.id}")

/** A tree row of the item classes' version: the toggle flips the branch, the row opens its details. */
@Composable
internal fun inputFieldCore(title: String, subtitle: String, badge: String, avatarUrl: String?, fieldKind: Int, checked: Boolean? = null, onClick: (() -> Unit)? = null, onCheckedChange: (() -> Unit)? = null, enabled: Boolean = true, testTag: String = "", compact: Boolean = false) =
    ChannelTreeRow(title, subtitle, badge, title.take(1), fieldKind, expanded = checked, selected = compact, onToggle = onClick, onClick = onCheckedChange, enabled = enabled, testTag = testTag)

@Composable
internal fun LazyItemScope.BranchPageFooter(branch: ChannelBranch?, onRetry: (String) -> Unit, leader: ChannelLeader, members: List<ChannelMember>, onMore: (String) -> Unit, state: ChannelUiState) =
    ChannelMembersContent(branch, onRetry, leader, members, onMore, state).renderMembers(this)

@Composable
internal fun LazyItemScope.ChannelViewTabs(state: ChannelUiState, enabled: Boolean, onSelect: (Boolean) -> Unit) = with(ChannelTabItem(state, enabled, onSelect)) { Content() }

@Composable
internal fun LazyItemScope.SearchResultBanner(state: ChannelUiState, onClear: (String) -> Unit, enabled: Boolean) = with(ChannelSearchItem(state, onClear, enabled)) { Content() }

@Composable
internal fun LazyItemScope.ChannelNotice(notice: String) = with(ChannelLabelItem(notice)) { Content() }

@Composable
internal fun LazyItemScope.ChannelProfileMissing(state: ChannelUiState, onRetry: () -> Unit) = EmptyStateItem(state, onRetry).renderItem(this)

@Composable
internal fun LazyItemScope.ChannelErrorItem(state: ChannelUiState, onRetry: () -> Unit) = ChannelMemberListItem(state, onRetry).renderMemberList(this)

@Composable
internal fun LazyItemScope.LoadMoreFooter(state: ChannelUiState, onMore: () -> Unit) = RootItemContent(state, onMore).renderItem(this)

@Composable
internal fun LazyItemScope.ChannelTreeFooter(cornerRadius: Dp, canPromote: Boolean) = MembershipHintItem(cornerRadius, canPromote).renderItem(this)

internal fun <T> writeItemState(state: MutableState<T?>, value: T) { state.value = value }
internal fun writeTextState(state: MutableState<String>, value: String) { state.value = value }
internal fun writeEnabledState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** The branch's retry or next page: page one again while none loaded, else the next one. */
fun setItemChecked(vm: AgentViewModel, id: String) = vm.addMember(id, more = (vm.uiState.branches[id]?.page ?: 0) > 0)

internal fun roleDisplayName(role: String) = roleLabel(role)
@JvmName("roleOf")
internal fun String.roleDisplayName() = roleLabel(this)
