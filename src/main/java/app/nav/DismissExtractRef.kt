/*
 * Wraps FamilyViewModel.dismissExtractDialog as a no-argument callback for the UI.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class DismissExtractRef(
    private val model: FamilyViewModel,
) : () -> Unit {

    override fun invoke() {
        model.dismissExtractDialog()
    }
}
