/*
 * Wraps viewModel.dismissJoinDialog() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class DismissJoinSheetAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissJoinDialog()
}
