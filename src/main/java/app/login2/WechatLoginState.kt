/*
 * The login screen's state: one immutable snapshot that LoginViewModel copies to change. The
 * screen reads it under its own names, given below the fields.
 */
package app.login2

import app.model.EntryPolicy
import app.model.LegalDocument

data class WechatLoginState(
    val initializing: Boolean = true,
    val loading: Boolean = false,
    val agreementAccepted: Boolean = false,
    /** The phone-login sheet is open. */
    val agreementRequired: Boolean = false,
    val entryPolicy: EntryPolicy = EntryPolicy(),
    val privacyAccepted: Boolean = false,
    val phone: String = "",
    val verificationCode: String = "",
    val countdown: Int = 0,
    val sendingCode: Boolean = false,
    val wechatAllowed: Boolean = true,
    /** The mock-mode confirmation is open. */
    val wechatPending: Boolean = false,
    val nickname: String = "",
    val defaultNickname: String = "",
    val wechatBound: Boolean = false,
    val guest: Boolean = true,
    val maskedPhone: String? = null,
    val loadError: String? = null,
    val message: String? = null,
    val loggedIn: Boolean = false,
    val privacyPolicy: LegalDocument? = null,
    val phoneLoginEnabled: Boolean = false,
) {
    val isReady get() = loadError == null
    val isFetchingMethods get() = initializing
    val isLoading get() = loading
    val isChecking get() = sendingCode
    val phoneInput get() = phone
    val codeInput get() = verificationCode
    val resendCountdown get() = countdown
    val showPhoneSheet get() = agreementRequired
    val isDebugMode get() = wechatPending
    val isAutoLogin get() = loggedIn
    val isWechatAvailable get() = wechatAllowed
    val isLocalNumberAvailable get() = phoneLoginEnabled
    val isBound get() = wechatBound
    val errorText get() = loadError
    val phoneLabel get() = message
    val privacyInfo get() = privacyPolicy

    /** A guest chooses how to log in; a signed-in account manages its bindings instead. */
    val isLegalAccepted get() = guest

    val accountStatus get() = AccountStatus(entryPolicy.allowWechatLogin, entryPolicy.allowPhoneLogin, entryPolicy.allowGuest)

    class AccountStatus(val canWechatLogin: Boolean, val canPhoneLogin: Boolean, val canGuestEnter: Boolean)
}
