/*
 * Wraps GroupViewModel.dismissJoinSheet as a no-argument function object bound to one receiver.
 */
package app.nav

import app.ui.family.GroupViewModel

internal class DismissJoinSheetRef(private val receiver: GroupViewModel) : () -> Unit {
    override fun invoke() = receiver.dismissJoinSheet()
}
