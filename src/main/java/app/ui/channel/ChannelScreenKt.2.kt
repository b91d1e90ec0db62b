/*
 * Connects the channel screen to AgentViewModel by passing the view model's state to
 * channelContent and routing each UI action to a view model call or a top-level helper.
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
    channelContent(
        state = vm.state,
        onRefresh = { vm.refresh() },
        onMore = { vm.more() },
        onSelect = { setSelection(vm, it) },
        onExpanded = { setExpanded(vm, it) },
        onEditMember = { vm.editMember(it) },
        onEditLeader = { vm.editLeader(it) },
        onSave = { vm.save(it) },
        onDismissEditor = { vm.dismissEditor() },
        onBack = onBack,
        onInvite = onInvite,
        isEditable = isEditable,
        onToggleBranch = { vm.toggleBranch(it) },
        onItemChecked = { setItemChecked(vm, it) },
        onSyncCount = { syncItemCount(vm, it) },
        onToggleMonth = { vm.toggleMonth(it) },
        onToggleDay = { vm.toggleDay(it) },
        onLoadMonth = { vm.loadMonth(it) },
        onLoadDay = { month, buyer -> vm.loadDay(month, buyer) },
        onCollapse = { vm.collapseCommissions() }
    )
}

/**
 * Serves as the onSelect callback by forwarding the chosen value to selectItem.
 */
fun setSelection(vm: AgentViewModel, value: String) {
    vm.selectItem(value)
}
