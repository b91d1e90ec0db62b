/*
 * Adapts a no-argument callback to ProfileViewModel.saveNickname, which takes no nickname
 * argument.
 */
package app.nav

import app.profile.ProfileViewModel

internal class SaveNicknameFunction(private val profileViewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        profileViewModel.saveNickname()
    }
}
