/*
 * Wraps viewModel.lookupFamilyCode() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class PeekAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.lookupFamilyCode()
}
