package app.nav

import app.profile.ProfileViewModel

/**
 * Named (String, String) -> Unit; nickname first, bio second, passed straight through.
 */
internal class SaveBasicsFunction(private val profileViewModel: ProfileViewModel) : (String, String) -> Unit {
    override fun invoke(nickname: String, bio: String) {
        profileViewModel.saveBasics(nickname, bio)
    }
}
