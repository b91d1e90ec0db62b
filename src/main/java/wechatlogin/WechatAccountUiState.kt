/*
 * The bind-phone screen's state as PhoneBindViewModel publishes it: the signed-in account's
 * phone, the form, the code countdown, the running request and the one-off message and result.
 */
package wechatlogin

data class WechatAccountUiState(
    val isProfileLoading: Boolean = true,
    /** No signed-in account (none, or a guest): binding needs a WeChat login first. */
    val needsLogin: Boolean = false,
    /** The account's phone, or null while it has none. */
    val currentPhone: String? = null,
    /** The account already had a phone when the screen opened. */
    val isPhoneLinked: Boolean = false,
    val phone: String = "",
    val code: String = "",
    val isSending: Boolean = false,
    val isCodeSent: Boolean = false,
    val codeCountdown: Int = 0,
    val phoneBindingSuccessMessage: String? = null,
    val message: String? = null,
)
