/*
 * Wraps FamilyViewModel.showDissolveDialog as a no-argument callback for the UI.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class RequestDissolveRef(
    private val model: FamilyViewModel,
) : () -> Unit {

    override fun invoke() {
        model.showDissolveDialog()
    }
}
