/*
 * Passes each edited string unchanged to GroupViewModel.onJoinNoChange on the bound receiver.
 */
package app.nav

import app.ui.family.GroupViewModel

internal class JoinNoChangeRef(private val receiver: GroupViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.onJoinNoChange(value)
}
