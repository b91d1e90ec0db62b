/*
 * Wraps GroupViewModel.requestLeave as a no-argument function object bound to one receiver.
 */
package app.nav

import app.ui.family.GroupViewModel

internal class RequestLeaveRef(private val receiver: GroupViewModel) : () -> Unit {
    override fun invoke() = receiver.requestLeave()
}
