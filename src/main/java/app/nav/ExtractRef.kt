/*
 * Function object that forwards each call to FamilyViewModel.extractFunds.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class ExtractRef(
    private val model: FamilyViewModel,
) : () -> Unit {

    override fun invoke() {
        model.extractFunds()
    }
}
