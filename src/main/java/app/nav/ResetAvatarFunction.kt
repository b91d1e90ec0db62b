/*
 * Adapts a no-argument callback to ProfileViewModel.resetAvatar for resetting the avatar.
 */
package app.nav

import app.profile.ProfileViewModel

internal class ResetAvatarFunction(private val profileViewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        profileViewModel.resetAvatar()
    }
}
