/*
 * Function object that forwards each call to FamilyViewModel.dissolve.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class DissolveRef(
    private val model: FamilyViewModel,
) : () -> Unit {

    override fun invoke() {
        model.dissolve()
    }
}
