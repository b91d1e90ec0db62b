/*
 * Draws the member at a given list index as a level-1 selectable row. Clicking builds a
 * SelectionToggleAction from that member and the shared mutable state, then runs it.
 */
package app.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.model.ChannelMember
import app.model.RoleLabels

class MemberItemContent(
    private val members: List<ChannelMember>,
    private val enabled: Boolean,
    private val state: MutableState<ChannelMember?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within members, or the lookup throws.
        val member = members[index]
        // enabled is passed on as selectable, and the test tag uses the member id.
        ChannelSelectable(
            title = member.nickname,
            code = member.userNo,
            type = RoleLabels.roleLabel(member.userType),
            url = member.avatarUrl,
            level = 1,
            searchText = null,
            selected = false,
            forcedSelected = null,
            onClick = {
                SelectionToggleAction(member, state)()
            },
            selectable = enabled,
            testTag = "channel-member-${member.id}",
        )
    }
}
