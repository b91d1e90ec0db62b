/*
 * Callback object that calls FamilyViewModel.dismissDissolveDialog each time it runs.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class DismissDissolveRef(
    private val model: FamilyViewModel,
) : () -> Unit {

    override fun invoke() {
        model.dismissDissolveDialog()
    }
}
