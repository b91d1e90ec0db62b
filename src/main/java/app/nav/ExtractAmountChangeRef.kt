/*
 * Passes each edited amount string, unchanged, to FamilyViewModel.onExtractAmountChange.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class ExtractAmountChangeRef(
    private val model: FamilyViewModel,
) : (String) -> Unit {

    override fun invoke(p1: String) {
        model.onExtractAmountChange(p1)
    }
}
