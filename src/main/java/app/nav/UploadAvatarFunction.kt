/*
 * Adapts a (ByteArray) -> Unit callback, passing the avatar bytes straight to
 * ProfileViewModel.uploadAvatar.
 */
package app.nav

import app.profile.ProfileViewModel

internal class UploadAvatarFunction(private val profileViewModel: ProfileViewModel) : (ByteArray) -> Unit {
    override fun invoke(bytes: ByteArray) {
        profileViewModel.uploadAvatar(bytes)
    }
}
