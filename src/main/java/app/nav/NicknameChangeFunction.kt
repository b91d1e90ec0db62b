/*
 * Adapts a (String) -> Unit callback so that each entered nickname goes to
 * ProfileViewModel.setNickname.
 */
package app.nav

import app.profile.ProfileViewModel

internal class NicknameChangeFunction(private val profileViewModel: ProfileViewModel) : (String) -> Unit {
    override fun invoke(nickname: String) {
        profileViewModel.setNickname(nickname)
    }
}
