/*
 * Passes each edited amount string, unchanged, to FamilyViewModel.onAmountChanged.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class ExtractAmountChangeRef(
    private val model: FamilyViewModel,
) : (String) -> Unit {

    override fun invoke(amount: String) {
        model.onAmountChanged(amount)
    }
}
