/*
 * Wraps one member and the shared selection state as a no-argument callback that passes both to
 * writeItemState each time it is invoked.
 */
package app.ui.channel

import androidx.compose.runtime.MutableState
import app.model.ChannelMember

// 成员行点击回调：以当前成员更新选中状态。
private class SelectionToggleAction(
    private val member: ChannelMember,
    private val state: MutableState<ChannelMember?>
) : () -> Unit {
    override fun invoke() {
        writeItemState(state, member)
    }
}
