/*
 * Callback object that calls FamilyViewModel.fillMaxAmount each time it runs.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class FillExtractMaxRef(
    private val model: FamilyViewModel,
) : () -> Unit {

    override fun invoke() {
        model.fillMaxAmount()
    }
}
