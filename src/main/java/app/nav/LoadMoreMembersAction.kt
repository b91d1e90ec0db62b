/*
 * Wraps viewModel.loadMoreMembers() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class LoadMoreMembersAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMoreMembers()
}
