/*
 * Draws a channel management screen entirely from one ChannelUiState and reports every user intent
 * through callback parameters. The screen is a nav bar above a pull-to-refresh lazy list. The list
 * shows either the commission records view or a tree: leader rows with expandable, paged branches,
 * followed by the direct members. While a query is active, the tree is flattened: every matching
 * leader is forced open and its members are filtered locally from the search results. Local state
 * only tracks which dialog or sheet is open, the draft search keyword and the tapped member or
 * leader. The sheets are composed after the Column so they overlay the list, and all except the
 * editor need a loaded profile.
 */
package app.ui.channel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.ui.components.ActionButton
import app.ui.components.AppBottomSheet
import app.ui.components.AppButton
import app.ui.components.AppDialog
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.Avatar
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.NavIconButton
import app.ui.components.RefreshBox
import app.ui.components.fillContent
import app.config.CurrencyUnit
import app.ui.components.currencyUnit
import app.model.ChannelLeader
import app.model.ChannelMember
import app.model.ChannelRates
import app.model.roleLabel as levelLabel
import app.ui.components.LocalScreenClass
import app.ui.theme.AppTheme
import app.theme.AppDimens
import app.ui.components.scaleFor
import app.ui.components.large
import app.ui.components.small
import app.util.DateFormatter
import app.ui.channel.channelCommissionItems as commissionItems
import app.ui.channel.ChannelMemberStat
import app.ui.channel.ChannelPointValues
import app.ui.channel.ChannelRatesDialog
import app.ui.channel.ChannelScreenComposables.screenIconItem as ChannelLoadingItem
import app.ui.channel.ChannelScreenComposables.leaderHintItem as TeamScopeHint
import app.ui.channel.ChannelScreenComposables.memberRecordItem as TreeLoadingItem
import app.ui.channel.ChannelScreenComposables.noMatchItem as SearchEmptyItem
import app.ui.channel.ChannelScreenComposables.noTeamItem as DirectEmptyItem
import app.ui.channel.ChannelScreenComposables.levelHintItem as ChannelBottomSpacer
import app.ui.channel.ChannelScreenComposables.sizeIcon as SearchFieldIcon

/**
 * Every callback defaults to a no-op, so a caller can render the screen with just a state and wire
 * only the actions it needs.
 */
@Composable
public fun ChannelContent(
    state: ChannelUiState,
    onRefreshClick: () -> Unit = {},
    onLoadMore: () -> Unit = {},
    onKeywordChange: (String) -> Unit = {},
    onShowCommissionsChange: (Boolean) -> Unit = {},
    onPromoteMember: (ChannelMember) -> Unit = {},
    onEditLeaderPoints: (ChannelLeader) -> Unit = {},
    onEditorSubmit: (ChannelRates) -> Unit = {},
    onDismissEditor: () -> Unit = {},
    onBack: () -> Unit = {},
    onProfileAction: () -> Unit = {},
    showProfileAction: Boolean = true,
    onToggleLeader: (String) -> Unit = {},
    onBranchRetry: (String) -> Unit = {},
    onBranchLoadMore: (String) -> Unit = {},
    onRecordsKeywordChange: (String) -> Unit = {},
    onRecordsRangeChange: (String) -> Unit = {},
    onRecordsTypeChange: (String) -> Unit = {},
    onRecordsFilterToggle: (String, Boolean) -> Unit = { _, _ -> },
    onRecordsLoadMore: () -> Unit = {},
): Unit {
    // Draft text for the search dialog, separate from the committed state.query. Because remember
    // is keyed on state.query, the draft resets whenever the committed query changes, for example
    // when it is cleared from the banner. Typing in the dialog never touches state until the
    // search is submitted.
    var keyword by remember(state.query) { mutableStateOf(state.query) }
    // These flags use remember, not rememberSaveable, so an open sheet or dialog is not restored
    // after the composition is recreated.
    var showCommissionSheet by remember { mutableStateOf(false) }
    var showHelpSheet by remember { mutableStateOf(false) }
    var showSearchDialog by remember { mutableStateOf(false) }
    var selectedMember by remember { mutableStateOf<ChannelMember?>(null) }
    var selectedLeader by remember { mutableStateOf<ChannelLeader?>(null) }
    val layoutScale = scaleFor(LocalScreenClass.current)
    val profile = state.profile
    // Only the exact role string "AGENT" counts; any other role, and a null profile, take the
    // non-agent path everywhere below.
    val isAgent = profile?.role == "AGENT"
    // Disables actions while a load or a busy operation is running; it gates the profile card,
    // tabs, rows, search submission and the promote and edit buttons.
    val enabled = !state.loading && !state.busy
    val listState = rememberLazyListState()
    val keyboardController = LocalSoftwareKeyboardController.current
    // A query made only of whitespace counts as not searching, so the tree stays in paged mode.
    val searching = state.query.isNotBlank()

    // Agents see every leader except themselves; other roles get no leader nodes.
    val agentLeaders = state.leaders.filter { it.userId != profile?.id && isAgent }
    // While searching, a leader is kept if its name contains the query ignoring case, its code
    // contains it case-sensitively, or any returned member hangs under it. The last rule keeps the
    // ownership path visible even when only a member matched. For example, query "li" keeps leader
    // "Lily" by name, while "a12" does not match code "A12".
    val visibleLeaders = if (searching) {
        agentLeaders.filter { leader ->
            leader.name.contains(state.query, ignoreCase = true) ||
                leader.code.contains(state.query) ||
                state.members.any { it.leaderId == leader.id }
        }
    } else {
        agentLeaders
    }
    // For a searching agent, only the members owned by the profile go at top level, because the
    // other results are already drawn under their leader rows. In every other case state.members
    // is listed as-is below the leaders; non-agents have no leader rows at all.
    val directMembers = if (isAgent && searching) {
        state.members.filter { it.ownerId == profile?.id }
    } else {
        state.members
    }

    // Agents see their own name; others see the team name, or a fixed label when it is blank. A
    // null profile gives an empty string.
    val title = if (isAgent) {
        profile?.name.orEmpty()
    } else {
        profile?.teamName?.ifBlank { "我的团队" }.orEmpty()
    }

    // Jumps back to the top whenever the committed query or the view tab changes, since the list
    // content is replaced; it also runs once on first composition.
    LaunchedEffect(
        key1 = state.query,
        key2 = state.showCommissions,
    ) {
        listState.scrollToItem(0)
    }
    // Clears the selections and the search dialog when the profile's id, role or presence changes,
    // so a detail sheet never shows a member from another account. The commission and help sheets
    // are closed only when the profile disappears, since they read fields from it.
    LaunchedEffect(
        key1 = profile?.id,
        key2 = profile?.role,
        key3 = profile == null,
    ) {
        selectedMember = null
        selectedLeader = null
        showSearchDialog = false
        if (profile == null) {
            showCommissionSheet = false
            showHelpSheet = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The info action appears only with a profile, matching the help sheet, which is also
        // gated on profile.
        AppNavBar(
            title = "渠道管理",
            onBack = onBack,
            navigationTag = "channel-screen.channel-screen.header",
            actions = {
                if (profile != null) {
                    NavIconButton(
                        icon = AppIcons.Info,
                        contentDescription = "渠道管理说明",
                        onClick = { showHelpSheet = true },
                    )
                }
            },
        )

        // weight(1f) gives the refresh box all the height left under the nav bar. Pulling calls
        // onRefreshClick, and the indicator follows state.refreshing.
        RefreshBox(
            refreshing = state.refreshing,
            onRefresh = onRefreshClick,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            LazyColumn(
                modifier = Modifier.fillContent().testTag("channel-list"),
                state = listState,
                contentPadding = PaddingValues(
                    start = AppTheme.insets.screenStart,
                    top = AppTheme.insets.screenTop,
                    end = AppTheme.insets.screenEnd,
                    bottom = AppTheme.insets.screenBottom,
                ),
            ) {
                // The first-load placeholder takes precedence, so a null profile during the
                // initial load shows a spinner rather than the missing-profile message.
                if (state.initialLoading) {
                    item { ChannelLoadingItem() }
                } else if (profile == null) {
                    item { ChannelProfileMissing(state, onRefreshClick) }
                } else {
                    // Stable keys let LazyColumn keep item state and scroll position as rows are
                    // inserted above or below; unkeyed items are tracked by position only.
                    item(key = "profile") {
                        // The trailing lambda opens the commission sheet for the user's own
                        // points.
                        ChannelProfileCard(
                            layoutScale,
                            profile,
                            showProfileAction,
                            onProfileAction,
                            enabled,
                            isAgent,
                            title,
                        ) { showCommissionSheet = true }
                    }
                    item(key = "views") {
                        ChannelViewTabs(state, enabled, onShowCommissionsChange)
                    }
                    state.notice?.let { notice ->
                        item(key = "notice") { ChannelNotice(notice) }
                    }
                    // The commissions view replaces the whole tree; commissionItems adds the
                    // record rows and their filters to this list scope.
                    if (state.showCommissions) {
                        commissionItems(
                            state,
                            onRefreshClick,
                            onLoadMore,
                            onRecordsKeywordChange,
                            onRecordsRangeChange,
                            onRecordsTypeChange,
                            onRecordsFilterToggle,
                            onRecordsLoadMore,
                        )
                    } else {
                        if (!isAgent) {
                            item { TeamScopeHint() }
                        }
                        if (searching) {
                            item { SearchResultBanner(state, onKeywordChange, enabled) }
                        }
                        // The title row receives the unfiltered agentLeaders. Its trailing lambda
                        // reseeds the draft from the committed query before opening the dialog, so
                        // text typed and then cancelled earlier is not shown again.
                        item(key = "tree-title") {
                            ChannelTreeTitle(
                                layoutScale,
                                title,
                                isAgent,
                                agentLeaders,
                                state,
                                profile,
                                enabled,
                                searching,
                                onToggleLeader,
                            ) {
                                keyword = state.query
                                showSearchDialog = true
                            }
                        }
                        // The error row is added above the tree rather than replacing it, so rows
                        // that are already loaded stay visible.
                        if (state.errorMessage != null) {
                            item { ChannelErrorItem(state, onRefreshClick) }
                        }
                        // The tree spinner appears only while nothing has loaded yet (totalCount
                        // 0). A reload with existing rows keeps them on screen instead of a
                        // placeholder.
                        if (state.loading && state.totalCount == 0) {
                            item { TreeLoadingItem() }
                        }
                        // "No results" is shown only once the search has settled: not loading and
                        // no error, since those cases already have their own rows.
                        if (searching && visibleLeaders.isEmpty() && directMembers.isEmpty() &&
                            !state.loading && state.errorMessage == null
                        ) {
                            item { SearchEmptyItem() }
                        }
                        // Each visible leader adds a keyed row. When expanded, it also adds its
                        // members and, outside search, a paging footer. Searching forces every
                        // visible leader open, whatever expandedLeaderIds holds.
                        for (leader in visibleLeaders) {
                            val expanded = searching || state.expandedLeaderIds.contains(leader.id)
                            item(key = "leader-${leader.id}") {
                                LeaderRow(leader, expanded, searching, onToggleLeader, enabled) {
                                    selectedLeader = leader
                                }
                            }
                            if (expanded) {
                                // The branch page may be null if it has not been fetched yet; the
                                // branch then shows no members, and the footer receives null.
                                val branch = state.branchPages[leader.id]
                                // In search mode, a branch's members come from the flat search
                                // results matched by leaderId, not from the paged branch data, so
                                // no per-branch paging footer is added.
                                val branchMembers = if (searching) {
                                    state.members.filter { it.leaderId == leader.id }
                                } else {
                                    branch?.members ?: emptyList()
                                }
                                // Prefixing keys with the leader id keeps them distinct from the
                                // "direct-" keys, since LazyColumn requires every key in the list
                                // to be unique.
                                items(branchMembers, key = { "branch-${leader.id}-${it.id}" }) { member ->
                                    MemberRow(member, enabled) { selectedMember = member }
                                }
                                if (!searching) {
                                    item(key = "branch-page-${leader.id}") {
                                        BranchPageFooter(
                                            branch,
                                            onBranchLoadMore,
                                            leader,
                                            branchMembers,
                                            onBranchRetry,
                                            state,
                                        )
                                    }
                                }
                            }
                        }
                        // Direct members always come after all the leader blocks.
                        items(directMembers, key = { "direct-${it.id}" }) { member ->
                            MemberRow(member, enabled) { selectedMember = member }
                        }
                        // This placeholder is based on profile.directCount, not on the size of
                        // directMembers. It is suppressed during search and when an error row is
                        // already shown.
                        if (profile.directCount == 0 && !searching && state.errorMessage == null) {
                            item { DirectEmptyItem() }
                        }
                        // The footer appears once something has loaded and either more pages
                        // remain or the last load-more failed, which gives a retry. Example:
                        // totalCount 20, hasMore false, loadMoreError null means no footer.
                        if (state.totalCount > 0 && (state.hasMore || state.loadMoreError != null)) {
                            item { LoadMoreFooter(state, onLoadMore) }
                        }
                        // The tree footer and the bottom spacer always end the tree view.
                        item(key = "tree-foot") {
                            ChannelTreeFooter(layoutScale, isAgent)
                        }
                        item { ChannelBottomSpacer() }
                    }
                }
            }
        }
    }

    if (profile != null && showSearchDialog) {
        // Shared by the keyboard's search action and the button. While disabled it does nothing
        // and the dialog stays open. Otherwise it hides the keyboard, commits the draft through
        // onKeywordChange and closes the dialog.
        val submitSearch: () -> Unit = {
            if (enabled) {
                keyboardController?.hide()
                onKeywordChange(keyword)
                showSearchDialog = false
            }
        }
        AppDialog(
            title = "搜索成员",
            content = {
                AppText(
                    text = if (isAgent) "在当前渠道范围内查找" else "在本人团队范围内查找",
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.typography.caption,
                )
                AppText(
                    text = "昵称 / 会员编号",
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.typography.label,
                )
                AppTextField(
                    value = keyword,
                    onValueChange = { keyword = it },
                    placeholder = "请输入昵称或会员编号",
                    modifier = Modifier.fillMaxWidth().testTag("channel-search-input"),
                    imeAction = ImeAction.Search,
                    onImeAction = submitSearch,
                    enabled = enabled,
                    leadingIcon = { SearchFieldIcon() },
                )
                AppText(
                    text = "搜索结果保留完整归属路径",
                    color = AppTheme.colors.textTertiary,
                    style = AppTheme.typography.caption,
                )
            },
            actions = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppDimens.medium),
                ) {
                    // Cancel closes without committing. The draft keeps the typed text until the
                    // dialog is next opened and reseeded.
                    AppButton(
                        text = "取消",
                        onClick = { showSearchDialog = false },
                        modifier = Modifier.weight(1f),
                        variant = ButtonVariant.Outline,
                    )
                    AppButton(
                        text = "搜索",
                        onClick = submitSearch,
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                    )
                }
            },
            onDismissRequest = { showSearchDialog = false },
        )
    }

    // Shows the user's own role, name and points; the closing line differs between agents and
    // other roles.
    if (profile != null && showCommissionSheet) {
        AppBottomSheet(
            onDismissRequest = { showCommissionSheet = false },
            title = "本人返佣点数",
        ) {
            AppText(
                text = "${roleLabel(profile.role)} · ${profile.name}",
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.body,
            )
            ChannelPointValues(profile.points)
            AppText(
                text = if (isAgent) "代理按既有差额规则计提。" else "本人点数由所属代理配置。",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.caption,
            )
            ActionButton(
                text = "知道了",
                onClick = { showCommissionSheet = false },
                size = ButtonSize.Sm,
            )
        }
    }

    // Static explanatory text. It can only be opened from the nav bar action, which also requires
    // a profile.
    if (profile != null && showHelpSheet) {
        AppBottomSheet(
            onDismissRequest = { showHelpSheet = false },
            title = "渠道管理说明",
        ) {
            AppText(
                text = "树形结构表示固定渠道归属。代理可将符合资格的会员设为团长；团长仅查看本人团队和返佣。晋升不迁移其他会员，不新增多级代理或计酬规则。",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.body,
            )
            ActionButton(
                text = "知道了",
                onClick = { showHelpSheet = false },
                size = ButtonSize.Sm,
            )
        }
    }

    if (profile != null) {
        // Member detail sheet. A row tap sets selectedMember, and dismissing or promoting sets it
        // back to null.
        selectedMember?.let { member ->
            AppBottomSheet(
                onDismissRequest = { selectedMember = null },
                title = "成员详情",
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppDimens.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(member.avatarUrl, 42.dp)
                    Column {
                        AppText(
                            text = member.name,
                            color = AppTheme.colors.textPrimary,
                            style = AppTheme.typography.title,
                        )
                        AppText(
                            text = "${member.code} · ${levelLabel(member.level)}",
                            color = AppTheme.colors.textSecondary,
                            style = AppTheme.typography.caption,
                        )
                    }
                }
                // The lookup searches all of state.leaders, including the agent's own node that
                // agentLeaders leaves out. When no leader matches, the owner line falls back to
                // the screen title.
                val leader = state.leaders.firstOrNull { it.id == member.leaderId }
                // A member whose leader is the agent's own leader node belongs to the agent directly.
                val ownerLine = if (leader?.userId == profile.id && isAgent) {
                    "所属代理 · ${profile.name}"
                } else {
                    "所属团长 · ${leader?.name ?: title}"
                }
                AppText(
                    text = ownerLine,
                    modifier = Modifier.padding(vertical = AppDimens.medium),
                    color = AppTheme.colors.primary,
                    style = AppTheme.typography.caption,
                )
                // A member without a phone shows a fixed placeholder in place of the number.
                AppText(
                    text = "${member.phone ?: "未绑定手机号"} · 加入 ${DateFormatter.formatDate(member.joinedAt)}",
                    color = AppTheme.colors.textTertiary,
                    style = AppTheme.typography.caption,
                )
                Row(
                    modifier = Modifier.padding(top = AppDimens.large),
                    horizontalArrangement = Arrangement.spacedBy(AppDimens.small),
                ) {
                    // The weights 1 : 1 : 1.3 split the row width so the contribution stat gets
                    // about 39% and each earnings stat about 30%.
                    ChannelMemberStat("今日收益", member.todayEarnings, Modifier.weight(1f))
                    ChannelMemberStat("累计收益", member.totalEarnings, Modifier.weight(1f))
                    ChannelMemberStat("为我贡献返佣", member.contribution, Modifier.weight(1.3f), true)
                }
                // The unit label comes from CurrencyUnit, so every amount in this sheet shares one
                // currency.
                AppText(
                    text = "收益与返佣单位：" + CurrencyUnit.currencyUnit,
                    modifier = Modifier.padding(vertical = AppDimens.medium),
                    color = AppTheme.colors.textTertiary,
                    style = AppTheme.typography.caption,
                )
                // Promotion is offered only to agents and only for members flagged canPromote. The
                // sheet is cleared before onPromoteMember runs, so it does not stay open during
                // the promotion.
                if (isAgent && member.canPromote) {
                    ActionButton(
                        text = "设为团长",
                        onClick = {
                            selectedMember = null
                            onPromoteMember(member)
                        },
                        modifier = Modifier.testTag("channel-promote-${member.id}"),
                        size = ButtonSize.Sm,
                        enabled = enabled,
                    )
                } else {
                    AppText(
                        text = if (isAgent) "该会员当前不符合晋升条件" else "团长仅可查看，本人点数由所属代理配置。",
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.typography.caption,
                    )
                }
            }
        }
    }

    if (profile != null) {
        // Leader rows exist only for agents, so the owner line here always names the profile
        // itself.
        selectedLeader?.let { leader ->
            AppBottomSheet(
                onDismissRequest = { selectedLeader = null },
                title = "团长详情",
            ) {
                AppText(
                    text = leader.name,
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.typography.title,
                )
                AppText(
                    text = "${leader.code} · 团长",
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.typography.caption,
                )
                AppText(
                    text = "所属代理 · ${profile.name}",
                    modifier = Modifier.padding(vertical = AppDimens.medium),
                    color = AppTheme.colors.primary,
                    style = AppTheme.typography.caption,
                )
                ChannelPointValues(leader.points)
                // Only agents can edit. The sheet is closed before the leader is handed to
                // onEditLeaderPoints.
                if (isAgent) {
                    ActionButton(
                        text = "编辑返佣点数",
                        onClick = {
                            selectedLeader = null
                            onEditLeaderPoints(leader)
                        },
                        size = ButtonSize.Sm,
                        enabled = enabled,
                    )
                }
            }
        }
    }

    // The editor is driven by state.editor rather than local state, and is shown only to an agent
    // with a profile. It receives the agent's own points, the busy flag and any editor error. For
    // other roles a non-null editor is simply not drawn.
    state.editor?.let { editor ->
        if (profile != null && isAgent) {
            ChannelRatesDialog(
                editor,
                profile.points,
                state.busy,
                state.editorError,
                onEditorSubmit,
                onDismissEditor,
            )
        }
    }
}
