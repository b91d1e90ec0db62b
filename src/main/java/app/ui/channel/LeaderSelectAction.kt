/*
 * Stores a given member in a shared selection state each time `applyLeaderSelection` is called.
 */
package app.ui.channel

import androidx.compose.runtime.MutableState
import app.model.ChannelMember

internal class LeaderSelectAction(private val member: ChannelMember, private val state: MutableState<ChannelMember?>) {
    fun applyLeaderSelection(): Unit = writeItemState(state, member)
}
