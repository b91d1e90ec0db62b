/*
 * Wraps viewModel.createFamily() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class SubmitCreateAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.createFamily()
}
