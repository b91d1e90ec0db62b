/*
 * What the profile editor shows, as ProfileViewModel writes it: the account's profile, the edited
 * nickname, the gender and age options, the WeChat binding, the busy flags and the messages.
 */
package app.profile

import app.model.WechatBinding

data class ProfileUiState(
    val isLoading: Boolean = true,
    val accountId: String = "",
    val isBound: Boolean = false,
    val nickname: String = "",
    val displayName: String = "",
    val gender: String? = null,
    val ageStage: String? = null,
    val avatarUrl: String? = null,
    val bindLabel: String = "未绑定",
    val bindInfo: WechatBinding = WechatBinding.empty,
    val pendingAvatar: ByteArray? = null,
    val isUploading: Boolean = false,
    val isAvatarBusy: Boolean = false,
    val isSavingNickname: Boolean = false,
    /** Set after a nickname save succeeded; cleared by an edit or a reload. */
    val isSavingProfile: Boolean = false,
    val isSavingOptions: Boolean = false,
    /** Bumped by each saved gender and age, so an older load does not overwrite them. */
    val version: Int = 0,
    val errorMessage: String? = null,
    val notice: String? = null,
    val toastMessage: String? = null,
) {
    /** Emptiness is judged after trimming and length before it, as the toast "1–32 个字" says. */
    val isNicknameValid: Boolean
        get() = nickname.trim().isNotEmpty() && nickname.length <= 32
}
