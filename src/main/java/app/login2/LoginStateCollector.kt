/*
 * Turns WeChat auth results from shareManager's flow into LoginViewModel state changes: on success
 * it logs in with the code, and on failure it sets an error message.
 */
package app.login2

import app.wechat.WxAuthResult
import app.wechat.errorMessage
import kotlinx.coroutines.flow.FlowCollector

internal class LoginStateCollector(
    private val viewModel: LoginViewModel
) : FlowCollector<WxAuthResult> {
    override suspend fun emit(value: WxAuthResult) {
        val result = value as? WxAuthResult.Auth ?: return
        // Responses that arrive when no login is in progress are dropped, so a stale result cannot
        // start a login.
        if (!viewModel.state.value.loading) return
        viewModel.container.shareManager.clearPending()
        val code = result.code
        if (result.errCode == 0 && !code.isNullOrBlank()) {
            viewModel.loginWithToken(code)
        } else {
            viewModel.state.value = viewModel.state.value.copy(
                loading = false,
                message = errorMessage(result.errCode, "登录"),
            )
        }
    }
}
