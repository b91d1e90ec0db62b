/*
 * Function object that forwards each call to FamilyViewModel.dissolveFamily.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class DissolveRef(
    private val model: FamilyViewModel,
) : () -> Unit {

    override fun invoke() {
        model.dissolveFamily()
    }
}
