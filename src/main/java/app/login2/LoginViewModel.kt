/*
 * Holds the login screen state as one immutable WechatLoginState snapshot in Compose state, and
 * every action copies that snapshot to change it. initialize loads config, profile, WeChat
 * binding, legal items and the phone-login flag in that order, and writing a partial state between
 * steps lets the UI update early. Phone login paths return early while loading, initializing or
 * sendingCode is set, so requests cannot overlap. For WeChat, handleAuthResult sets loading,
 * LoginStateCollector receives the auth response from shareManager and calls loginWithToken. A
 * failed profile sync after any phone login runs initialize again.
 */
package app.login2

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.EntryPolicy
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.LoadResult
import app.wechat.WxActionResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginViewModel(internal val container: AppServices) : ViewModel() {
    /**
     * Single source of truth; LoginStateCollector also writes to it through state, so all reads
     * should go through .value rather than a cached copy.
     */
    private val _state = mutableStateOf(WechatLoginState())
    /**
     * Exposes the mutable holder itself, not a read-only view, which is what lets the collector in
     * this package assign new snapshots.
     */
    val state get() = _state

    /**
     * Both coroutines run in viewModelScope, so the auth-result collection and any startup loading
     * stop when the ViewModel is cleared.
     */
    init {
        observeSession()
        initialize()
    }

    private fun observeSession() {
        viewModelScope.launch {
            // Collection suspends for the ViewModel's lifetime; each emitted result goes to
            // LoginStateCollector.emit.
            container.shareManager.authResults.collect(LoginStateCollector(this@LoginViewModel))
        }
    }

    fun initialize() {
        // Sets initializing and clears any earlier error so a retry shows a fresh load;
        // loginByOneClick and acceptAgreement stay blocked until initializing is false again.
        _state.value = _state.value.copy(initializing = true, loadError = null)
        viewModelScope.launch {
            val configResult = container.updateChecker.fetchConfig()
            if (configResult is LoadResult.Success) {
                container.shareManager.setWechatConfig(configResult.value.wechat)
            }
            // The condition is true for a null or blank token: null?.isBlank() gives null, and
            // null != false is true. With no usable token the profile sync is skipped and the user
            // is treated as a guest.
            val profileResult = if (container.storage.token?.isBlank() != false) null else container.sessionService.syncProfile()
            val me = (profileResult as? LoadResult.Success)?.value
            val binding = if (container.storage.token?.isBlank() != false) null else (container.syncService.bindWechat() as? LoadResult.Success)?.value
            val configValue = (configResult as? LoadResult.Success)?.value
            // A failed config load falls back to a default EntryPolicy, so the policy checks in
            // the login actions always have a value.
            val entryPolicy = configValue?.entryPolicy ?: EntryPolicy()
            // A config failure takes priority for loadError; a profile failure is shown only when
            // config loaded. Guest defaults to true when no profile was loaded.
            _state.value = _state.value.copy(
                initializing = false,
                nickname = me?.nickname ?: _state.value.defaultNickname,
                privacyAccepted = container.shareManager.isPrivacyAccepted(),
                // The agreements were accepted on the splash, before any route opens.
                agreementAccepted = container.storage.consentMap().isNotEmpty(),
                wechatBound = binding?.bound == true,
                entryPolicy = entryPolicy,
                guest = me?.isGuest ?: true,
                maskedPhone = me?.phoneMasked,
                loadError = when (configResult) {
                    is LoadResult.Failure -> ErrorMessages.format(configResult.error)
                    else -> (profileResult as? LoadResult.Failure)?.let { ErrorMessages.format(it.error) }
                }
            )
            // Uses the fetched legal items when the fetch succeeds, and otherwise falls back to
            // loadItems.
            val legalItems = container.updateChecker.fetchLegalItems().let { itemsResult ->
                if (itemsResult is LoadResult.Success) itemsResult.value else container.updateChecker.loadItems()
            }
            // Picks the first item whose key contains "privacy"; privacyPolicy becomes null when
            // none matches.
            val policyInfo = legalItems.firstOrNull { it.code.contains("privacy") }
            _state.value = _state.value.copy(privacyPolicy = policyInfo)
            // Any exception thrown while reading the flag leaves phone login disabled.
            val phoneEnabled = runCatching { container.configSync.isPhoneLoginEnabled() }.getOrDefault(false)
            _state.value = _state.value.copy(phoneLoginEnabled = phoneEnabled)
        }
    }

    fun loginByOneClick() {
        val snap = _state.value
        // Requires initialization finished, agreement and privacy accepted, and a policy that
        // allows phone login; any unmet condition makes the tap a silent no-op.
        if (snap.initializing || snap.loading || !snap.agreementAccepted || !snap.entryPolicy.allowPhoneLogin || !snap.privacyAccepted) return
        _state.value = _state.value.copy(loading = true, message = null)
        viewModelScope.launch {
            try {
                // Recorded before the suspending token fetch so the check after it can compare
                // against this value.
                val v = container.storage.sessionVersion.value
                val dynResult = container.configSync.loginWithLock()
                // The signed-in account changed while the token was being fetched
                if (container.storage.sessionVersion.value != v) { _state.value = _state.value.copy(loading = false, message = "账户状态已更新，请重试"); return@launch }
                val loginResult = container.sessionService.loginByAliyun(dynResult)
                if (loginResult is LoadResult.Failure) {
                    _state.value = _state.value.copy(loading = false, message = ErrorMessages.format(loginResult.error))
                    return@launch
                }
                val profileResult = container.sessionService.syncProfile()
                if (profileResult is LoadResult.Success) {
                    _state.value = _state.value.copy(loading = false, loggedIn = true, guest = false)
                    container.accountState.logEvent("login_success", mapOf("method" to "aliyun_pnvs"))
                } else if (profileResult is LoadResult.Failure) {
                    _state.value = _state.value.copy(loading = false, message = ErrorMessages.format(profileResult.error))
                    // Login succeeded but the profile did not load, so the whole screen state is
                    // reloaded from the stored token.
                    initialize()
                }
            } catch (e: Exception) {
                // Rethrowing lets viewModelScope cancellation end the coroutine instead of being
                // reported as a failed login.
                if (e is CancellationException) throw e
                _state.value = _state.value.copy(
                    loading = false,
                    message = "本机号码登录未完成，请使用验证码登录"
                )
            }
        }
    }

    fun loginBySmsCode() {
        val snap = _state.value
        if (snap.loading || snap.sendingCode || !snap.agreementAccepted || !snap.entryPolicy.allowPhoneLogin) return
        val phone = snap.phone
        val code = snap.verificationCode
        // Phone must be 11 digits starting with 1 and then 3–9, for example 13800138000; the code
        // must be exactly 6 digits. Otherwise nothing happens.
        if (!Regex("^1[3-9][0-9]{9}$").matches(phone) || code.length != 6) return
        _state.value = _state.value.copy(loading = true, message = null)
        viewModelScope.launch {
            val loginResult = container.sessionService.loginByPhoneCode(phone, code)
            if (loginResult is LoadResult.Failure) {
                _state.value = _state.value.copy(loading = false, message = ErrorMessages.format(loginResult.error))
                return@launch
            }
            val profileResult = container.sessionService.syncProfile()
            if (profileResult is LoadResult.Success) {
                // Clears agreementRequired on both success and profile failure.
                _state.value = _state.value.copy(loading = false, loggedIn = true, guest = false, agreementRequired = false)
            } else if (profileResult is LoadResult.Failure) {
                _state.value = _state.value.copy(loading = false, message = ErrorMessages.format(profileResult.error), agreementRequired = false)
                initialize()
            }
        }
    }

    fun setPhoneNumber(value: String) {
        if (_state.value.loading || _state.value.sendingCode) return
        _state.value = _state.value.copy(
            phone = value.filter(Char::isDigit).take(11),
        )
    }

    fun setVerificationCode(value: String) {
        if (_state.value.loading) return
        _state.value = _state.value.copy(
            verificationCode = value.filter(Char::isDigit).take(6),
        )
    }

    fun acceptAgreement() {
        if (_state.value.initializing || !_state.value.entryPolicy.allowPhoneLogin || _state.value.loading) return
        _state.value = _state.value.copy(agreementRequired = true)
    }

    fun requestAgreement() {
        if (_state.value.loading || _state.value.sendingCode) return
        _state.value = _state.value.copy(agreementRequired = false)
    }

    fun onPrivacyDenied() {
        _state.value = _state.value.copy(
            message = null,
            wechatPending = false,
        )
    }

    fun clearError() {
        _state.value = _state.value.copy(message = null)
    }

    fun dismissDialog() {
        _state.value = _state.value.copy(wechatPending = false)
    }

    fun onOneClickLoginClick() {
        val snapshot = _state.value
        if (snapshot.loading || snapshot.initializing || !snapshot.agreementAccepted) return
        if (!snapshot.entryPolicy.allowWechatLogin || !snapshot.wechatAllowed) return
        // When WeChat is installed, this only opens the pending dialog; the dialog flow then leads
        // to handleAuthResult.
        if (container.shareManager.isWechatInstalled()) {
            _state.value = snapshot.copy(
                message = null,
                wechatPending = true,
            )
        } else {
            handleAuthResult()
        }
    }

    fun handleAuthResult() {
        // Loading is set first: in mock mode the result is posted before getAuthStatus returns,
        // and LoginStateCollector only accepts results while loading.
        _state.value = _state.value.copy(loading = true)
        when (val authStatus = container.shareManager.getAuthStatus()) {
            is WxActionResult.Success -> {
                _state.value = _state.value.copy(
                    loading = true,
                    message = if (container.shareManager.isWechatInstalled()) null else "已打开微信，请完成授权后返回",
                )
            }
            is WxActionResult.Failure -> {
                _state.value = _state.value.copy(loading = false, message = authStatus.message)
            }
        }
    }

    fun sendSmsCode() {
        // While countdown is above 0, resending is blocked.
        if (_state.value.sendingCode || _state.value.loading || _state.value.countdown > 0) return
        val phone = _state.value.phone
        if (!Regex("^1[3-9][0-9]{9}$").matches(phone)) return
        _state.value = _state.value.copy(sendingCode = true)
        viewModelScope.launch {
            when (val result = container.sessionService.requestSmsCode(phone)) {
                is LoadResult.Failure -> {
                    _state.value = _state.value.copy(
                        sendingCode = false,
                        message = ErrorMessages.format(result.error)
                    )
                }
                is LoadResult.Success -> {
                    // The returned value seeds the countdown. For example, 60 gives 60 one-second
                    // ticks down to 0, and then sendSmsCode works again.
                    _state.value = _state.value.copy(
                        message = "验证码已发送",
                        countdown = result.value,
                        sendingCode = false,
                    )
                    while (_state.value.countdown > 0) {
                        delay(1000)
                        _state.value = _state.value.copy(countdown = _state.value.countdown - 1)
                    }
                }
            }
        }
    }

    internal fun loginWithToken(token: String) {
        _state.value = _state.value.copy(loading = true, message = null)
        viewModelScope.launch {
            when (val result = container.syncService.loginWithWechat(token)) {
                is LoadResult.Failure -> {
                    _state.value = _state.value.copy(loading = false, message = ErrorMessages.format(result.error))
                }
                is LoadResult.Success -> {
                    // A session is established only when the response carries one; a failure there
                    // stops the login with an error.
                    result.value.session?.let { session ->
                        val sessionResult = container.sessionService.establishSession(session)
                        if (sessionResult is LoadResult.Failure) {
                            _state.value = _state.value.copy(loading = false, message = ErrorMessages.format(sessionResult.error))
                            return@launch
                        }
                    }
                    // The result is ignored, and loggedIn is set even if the profile sync fails.
                    // The nickname comes from the binding or the default.
                    container.sessionService.syncProfile()
                    _state.value = _state.value.copy(
                        loading = false,
                        loggedIn = true,
                        nickname = result.value.binding.nickname ?: _state.value.defaultNickname
                    )
                }
            }
        }
    }
}
