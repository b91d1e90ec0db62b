/*
 * Renders one channel leader as a checkable row tagged with the leader's id. Tapping the row
 * reports the leader id to the caller unless `hideAction` is set. Changing the check stores the
 * whole leader in the shared `selectedState`.
 */
package app.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.model.ChannelLeader

internal class ChannelLeaderItem(private val leader: ChannelLeader, private val checked: Boolean, private val hideAction: Boolean, private val onLeaderSelected: (String) -> Unit, private val enabled: Boolean, private val selectedState: MutableState<ChannelLeader?>) {
    @Composable
    fun renderLeaderItem(item: LazyItemScope): Unit =
        inputFieldCore(
            title = leader.name,
            subtitle = "${leader.directMemberCount} 位直属成员",
            badge = "团长",
            avatarUrl = leader.avatarUrl,
            fieldKind = 1,
            checked = checked,
            onClick = if (hideAction) null else ({ invokeMemberCallback(onLeaderSelected, leader) }),
            onCheckedChange = {
                toggleLeaderSelection(leader, selectedState)
            },
            enabled = enabled,
            testTag = "channel-leader-${leader.id}",
        )
    private companion object {
        fun invokeMemberCallback(
            onLeaderSelected: (String) -> Unit,
            leader: ChannelLeader,
        ): Unit {
            onLeaderSelected(leader.id)
        }
        fun toggleLeaderSelection(
            leader: ChannelLeader,
            selectedState: MutableState<ChannelLeader?>,
        ): Unit {
            writeItemState(selectedState, leader)
        }
    }
}
