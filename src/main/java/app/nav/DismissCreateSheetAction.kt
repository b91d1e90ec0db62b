/*
 * Wraps viewModel.dismissCreateDialog() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class DismissCreateSheetAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissCreateDialog()
}
