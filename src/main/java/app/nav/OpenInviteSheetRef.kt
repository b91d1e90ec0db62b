/*
 * Wraps FamilyViewModel.openInviteSheet as a no-argument callback for the UI.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class OpenInviteSheetRef(
    private val model: FamilyViewModel,
) : () -> Unit {

    override fun invoke() {
        model.openInviteSheet()
    }
}
