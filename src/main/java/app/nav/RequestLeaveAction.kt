/*
 * Wraps viewModel.showLeaveDialog() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class RequestLeaveAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.showLeaveDialog()
}
