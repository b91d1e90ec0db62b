/*
 * Binds a phone to the signed-in account: the profile decides between the login prompt, the
 * already-bound notice and the form; the SMS code is sent with a countdown, then the phone and
 * code are posted and the returned profile shows the bound phone under the success sheet.
 */
package app.login2

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.LoadResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import wechatlogin.WechatAccountUiState

class PhoneBindViewModel(private val container: AppServices) : ViewModel() {
    var state by mutableStateOf(WechatAccountUiState())
        private set

    init {
        load()
    }

    private fun load() {
        // No token or a guest's: the phone can only be bound to a signed-in account.
        if (container.storage.token.isNullOrBlank() || container.storage.isGuest) {
            state = state.copy(isProfileLoading = false, needsLogin = true)
            return
        }
        viewModelScope.launch {
            state = when (val result = container.sessionService.syncProfile()) {
                is LoadResult.Success -> state.copy(
                    isProfileLoading = false,
                    needsLogin = result.value.isGuest,
                    currentPhone = result.value.phone,
                    isPhoneLinked = result.value.phone != null,
                )
                is LoadResult.Failure -> state.copy(isProfileLoading = false, message = ErrorMessages.format(result.error))
            }
        }
    }

    fun onPhoneChange(phone: String) {
        if (state.isSending) return
        state = state.copy(phone = phone.filter(Char::isDigit).take(11))
    }

    fun onSmsCodeChange(code: String) {
        if (state.isSending) return
        state = state.copy(code = code.filter(Char::isDigit).take(6))
    }

    fun sendSms() {
        val phone = state.phone
        if (state.isSending || state.codeCountdown > 0 || phone.length != 11 || !phone.startsWith("1")) return
        state = state.copy(isSending = true)
        viewModelScope.launch {
            when (val result = container.sessionService.requestSmsCode(phone)) {
                is LoadResult.Failure -> state = state.copy(isSending = false, message = ErrorMessages.format(result.error))
                is LoadResult.Success -> {
                    // The server's retry_after seeds the countdown; the code can be sent again at 0.
                    state = state.copy(isSending = false, isCodeSent = true, codeCountdown = result.value, message = "验证码已发送")
                    while (state.codeCountdown > 0) {
                        delay(1000)
                        state = state.copy(codeCountdown = state.codeCountdown - 1)
                    }
                    state = state.copy(isCodeSent = false)
                }
            }
        }
    }

    fun bindPhone() {
        val snap = state
        if (snap.isSending || snap.isProfileLoading || snap.phone.length != 11 || snap.code.length != 6) return
        state = snap.copy(isSending = true)
        viewModelScope.launch {
            state = when (val result = container.sessionService.bindPhone(snap.phone, snap.code)) {
                is LoadResult.Failure -> state.copy(isSending = false, message = ErrorMessages.format(result.error))
                is LoadResult.Success -> state.copy(
                    isSending = false,
                    currentPhone = result.value.phone,
                    phoneBindingSuccessMessage = "手机号绑定成功",
                )
            }
        }
    }

    fun dismissSuccess() {
        state = state.copy(phoneBindingSuccessMessage = null)
    }

    fun consumeMessage() {
        state = state.copy(message = null)
    }
}
