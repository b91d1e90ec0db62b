/*
 * Connects the channel screen to AgentViewModel by passing the view model's state to
 * ChannelContent and routing each UI action to a view model call or a top-level helper.
 */
package app.ui.channel

import androidx.compose.runtime.Composable

@Composable
fun ChannelScreen(
    vm: AgentViewModel,
    onInvite: () -> Unit,
    onBack: () -> Unit,
    isEditable: Boolean = true
) {

    // Most callbacks wrap a single view model call, onBack and onInvite pass through unchanged,
    // and isEditable defaults to true.
    ChannelContent(
        state = vm.uiState,
        onRefreshClick = { vm.refresh() },
        onLoadMore = { vm.more() },
        onKeywordChange = { setSelection(vm, it) },
        onShowCommissionsChange = { setExpanded(vm, it) },
        onPromoteMember = { vm.editMember(it) },
        onEditLeaderPoints = { vm.editLeader(it) },
        onEditorSubmit = { vm.save(it) },
        onDismissEditor = { vm.dismissEditor() },
        onBack = onBack,
        onProfileAction = onInvite,
        showProfileAction = isEditable,
        onToggleLeader = { vm.toggleBranch(it) },
        onBranchRetry = { setItemChecked(vm, it) },
        onBranchLoadMore = { syncItemCount(vm, it) },
        onRecordsKeywordChange = { vm.toggleMonth(it) },
        onRecordsRangeChange = { vm.toggleDay(it) },
        onRecordsTypeChange = { vm.loadMonth(it) },
        onRecordsFilterToggle = { month, buyer -> vm.loadDay(month, buyer) },
        onRecordsLoadMore = { vm.collapseCommissions() }
    )
}

/**
 * Serves as the onSelect callback by forwarding the chosen value to selectItem.
 */
fun setSelection(vm: AgentViewModel, value: String) {
    vm.selectItem(value)
}
