/*
 * Function object that forwards each call to FamilyViewModel.showExtractDialog.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class RequestExtractRef(
    private val model: FamilyViewModel,
) : () -> Unit {

    override fun invoke() {
        model.showExtractDialog()
    }
}
