/*
 * Adapts a no-argument callback to ProfileViewModel.showImageLoadError for avatar pick failures.
 */
package app.nav

import app.profile.ProfileViewModel

internal class AvatarPickFailedFunction(private val profileViewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        profileViewModel.showImageLoadError()
    }
}
