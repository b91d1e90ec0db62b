/*
 * Passes each edited name string, unchanged, to FamilyViewModel.onNameChanged.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class CreateNameChangeRef(
    private val model: FamilyViewModel,
) : (String) -> Unit {

    override fun invoke(name: String) {
        model.onNameChanged(name)
    }
}
