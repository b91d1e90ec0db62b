/*
 * The WeChat binding screen's state as AppStateViewModel publishes it: the binding status, the
 * open dialog, the running request and the one-off message and result.
 */
package wechatlogin

import app.model.WechatBinding

data class BindWechatState(
    val isLoading: Boolean = true,
    val isStatusReady: Boolean = false,
    val statusError: String? = null,
    val profile: WechatBinding = WechatBinding.empty,
    /** WeChat authorisation is available (configured, or the config's mock mode). */
    val canSwitch: Boolean = false,
    val isBusy: Boolean = false,
    val showUnbind: Boolean = false,
    val showRebind: Boolean = false,
    val isMockMode: Boolean = false,
    /** Title of the result sheet; null while it is closed. */
    val sheetMessage: String? = null,
    /** The WeChat belonged to another account, which is now signed in. */
    val wasBoundBefore: Boolean = false,
    val message: String? = null,
) {
    val isBound: Boolean get() = profile.bound
    val nickname: String? get() = profile.nickname
}
