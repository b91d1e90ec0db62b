/*
 * Wraps viewModel.loadNextPage() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class LoadMoreFundsAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadNextPage()
}
