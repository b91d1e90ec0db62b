/*
 * Wraps viewModel.retryLoad() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class RefreshAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryLoad()
}
