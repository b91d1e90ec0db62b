package app.wechat

/** The outcome of starting a WeChat action: it went out, or the message saying why it could not. */
internal sealed interface WxActionResult {
    data object Success : WxActionResult

    data class Failure(val message: String) : WxActionResult
}
