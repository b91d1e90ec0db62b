/*
 * Passes each edited name string, unchanged, to FamilyViewModel.onCreateNameChange.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class CreateNameChangeRef(
    private val model: FamilyViewModel,
) : (String) -> Unit {

    override fun invoke(p1: String) {
        model.onCreateNameChange(p1)
    }
}
