/*
 * Function object that forwards each call to FamilyViewModel.joinFamily.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class SubmitJoinRef(
    private val model: FamilyViewModel,
) : () -> Unit {

    override fun invoke() {
        model.joinFamily()
    }
}
