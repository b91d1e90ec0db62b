/*
 * Callback object that calls FamilyViewModel.dismissInviteSheet each time it runs.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class DismissInviteSheetRef(
    private val model: FamilyViewModel,
) : () -> Unit {

    override fun invoke() {
        model.dismissInviteSheet()
    }
}
