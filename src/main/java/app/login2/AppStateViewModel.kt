/*
 * The signed-in account's WeChat binding: loads the status, binds through the WeChat auth flow
 * (with the rebind confirmation when one is bound, and the mock confirmation in the config's mock
 * mode), and unbinds after its confirmation. A WeChat owned by another account answers with that
 * account's session, which is established before the result sheet says so.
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
import app.wechat.WxActionResult
import app.wechat.WxAuthResult
import app.wechat.errorMessage
import kotlinx.coroutines.launch
import wechatlogin.BindWechatState

class AppStateViewModel(private val services: AppServices) : ViewModel() {
    var navState by mutableStateOf(BindWechatState())
        private set

    init {
        viewModelScope.launch {
            services.shareManager.authResults.collect { result ->
                // Results that arrive while no binding is running are stale and dropped.
                if (result !is WxAuthResult.Auth || !navState.isBusy) return@collect
                services.shareManager.clearPending()
                val code = result.code
                if (result.errCode == 0 && !code.isNullOrBlank()) {
                    bind(code)
                } else {
                    navState = navState.copy(isBusy = false, message = errorMessage(result.errCode, "绑定"))
                }
            }
        }
    }

    fun reload() {
        navState = navState.copy(isLoading = true, statusError = null)
        viewModelScope.launch {
            val config = services.updateChecker.fetchConfig()
            if (config is LoadResult.Success) services.shareManager.setWechatConfig(config.value.wechat)
            navState = when (val result = services.syncService.bindWechat()) {
                is LoadResult.Success -> navState.copy(
                    isLoading = false,
                    isStatusReady = true,
                    profile = result.value,
                    canSwitch = services.shareManager.isReady(),
                )
                is LoadResult.Failure -> navState.copy(isLoading = false, statusError = ErrorMessages.format(result.error))
            }
        }
    }

    fun requestWxBind() {
        if (navState.isBusy || !navState.canSwitch) return
        if (navState.isBound) navState = navState.copy(showRebind = true) else startWxAuth()
    }

    fun dismissWxRebindConfirm() {
        navState = navState.copy(showRebind = false)
    }

    fun confirmWxRebind() {
        navState = navState.copy(showRebind = false)
        startWxAuth()
    }

    fun dismissMockAuth() {
        navState = navState.copy(isMockMode = false)
    }

    fun confirmMockAuth() {
        navState = navState.copy(isMockMode = false)
        authorize()
    }

    private fun startWxAuth() {
        // Mock mode asks first; it binds this device's mock code instead of opening WeChat.
        if (services.shareManager.isAuthorized()) navState = navState.copy(isMockMode = true) else authorize()
    }

    private fun authorize() {
        services.shareManager.clearPending()
        // Busy before startAuth: in mock mode the result is posted at once, and the collector
        // drops results that arrive while not busy.
        navState = navState.copy(isBusy = true, message = null)
        val started = services.shareManager.startAuth()
        if (started is WxActionResult.Failure) navState = navState.copy(isBusy = false, message = started.message)
    }

    private fun bind(code: String) {
        viewModelScope.launch {
            when (val result = services.syncService.loginWithWechat(code)) {
                is LoadResult.Failure -> navState = navState.copy(isBusy = false, message = ErrorMessages.format(result.error))
                is LoadResult.Success -> {
                    // A session in the reply (the owner's account after a switch) replaces this one.
                    result.value.session?.let { session ->
                        val established = services.sessionService.establishSession(session)
                        if (established is LoadResult.Failure) {
                            navState = navState.copy(isBusy = false, message = ErrorMessages.format(established.error))
                            return@launch
                        }
                    }
                    services.sessionService.syncProfile()
                    val switched = result.value.accountSwitched
                    navState = navState.copy(
                        isBusy = false,
                        profile = result.value.binding,
                        sheetMessage = if (switched) "已切换到该微信的账号" else "微信绑定成功",
                        wasBoundBefore = switched,
                    )
                }
            }
        }
    }

    fun requestUnbind() {
        if (navState.isBusy) return
        navState = navState.copy(showUnbind = true)
    }

    fun dismissUnbind() {
        navState = navState.copy(showUnbind = false)
    }

    fun unbind() {
        navState = navState.copy(isBusy = true)
        viewModelScope.launch {
            navState = when (val result = services.syncService.bindWechatRaw()) {
                is LoadResult.Success -> navState.copy(isBusy = false, showUnbind = false, profile = result.value, message = "已解除微信绑定")
                is LoadResult.Failure -> navState.copy(isBusy = false, showUnbind = false, message = ErrorMessages.format(result.error))
            }
        }
    }

    fun dismissSuccess() {
        navState = navState.copy(sheetMessage = null)
    }

    fun consumeMessage() {
        navState = navState.copy(message = null)
    }
}
