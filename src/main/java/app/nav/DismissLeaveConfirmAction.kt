/*
 * Wraps viewModel.dismissLeaveDialog() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class DismissLeaveConfirmAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissLeaveDialog()
}
