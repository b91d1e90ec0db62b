/*
 * Wraps viewModel.leaveFamily() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class LeaveAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.leaveFamily()
}
