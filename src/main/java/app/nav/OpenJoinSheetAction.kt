/*
 * Wraps viewModel.showJoinDialog() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class OpenJoinSheetAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.showJoinDialog()
}
