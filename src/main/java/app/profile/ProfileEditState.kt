/*
 * Immutable state of the profile editor: the stored profile, pending nickname and avatar edits,
 * save flags and messages, with derived checks.
 */
package app.profile

import app.image.ImageUrls
import app.model.WechatBinding

  data class ProfileEditState(
  val loading: Boolean = true,
  val userId: String = "",
  val isGuest: Boolean = true,
  val userType: String = "GUEST",
  val nickname: String = "",
  val savedNickname: String = "",
  val gender: String? = null,
  val ageStage: String? = null,
  val savingBasics: Boolean = false,
  val basicsError: String? = null,
  val basicsSavedVersion: Int = 0,
  val avatarPath: String? = null,
  val pendingAvatar: ByteArray? = null,
  val resetAvatar: Boolean = false,
  val saved: Boolean = false,
  val maskedPhone: String? = null,
  val identitySummary: String = "未绑定",
  val wechat: WechatBinding = WechatBinding.parser.defaultValue(),
  val uploadingAvatar: Boolean = false,
  val savingNickname: Boolean = false,
  val message: String? = null,
  val error: String? = null,
) {
  val avatarUrl: String?
    get() = ImageUrls.resolve(avatarPath)

  /**
   * Only the edited text is trimmed, so spaces typed around an unchanged name count as no change.
   */
  val hasUnsavedNickname: Boolean
    get() = nickname.trim() != savedNickname

  /**
   * Emptiness is judged after trimming and length before it, so a name of 32 characters including
   * spaces passes.
   */
  val isNicknameValid: Boolean
    get() = nickname.trim().isNotEmpty() && nickname.length <= 32
}
