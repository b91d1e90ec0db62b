/*
 * Wraps GroupViewModel.loadMoreMembers as a no-argument function object bound to one receiver.
 */
package app.nav

import app.ui.family.GroupViewModel

internal class LoadMoreMembersRef(private val receiver: GroupViewModel) : () -> Unit {
    override fun invoke() = receiver.loadMoreMembers()
}
