/*
 * Passes each join number string unchanged to viewModel.onCodeChanged, through invoke or the
 * named method.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class JoinNoChangeAction(private val viewModel: FamilyViewModel) : (String) -> Unit {
    fun onJoinNoChange(joinNo: String) { viewModel.onCodeChanged(joinNo) }
    override fun invoke(joinNo: String) = onJoinNoChange(joinNo)
}
