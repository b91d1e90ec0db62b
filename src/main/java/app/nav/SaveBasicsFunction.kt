package app.nav

import app.profile.ProfileViewModel

/**
 * Named (String, String) -> Unit; gender first, age stage second, passed straight through.
 */
internal class SaveBasicsFunction(private val profileViewModel: ProfileViewModel) : (String, String) -> Unit {
    override fun invoke(gender: String, ageStage: String) {
        profileViewModel.updateProfileOptions(gender, ageStage)
    }
}
