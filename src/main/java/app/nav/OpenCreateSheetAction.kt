/*
 * Wraps viewModel.showCreateDialog() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class OpenCreateSheetAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.showCreateDialog()
}
