/*
 * Result type that the auth flow publishes, carrying an error code and an optional code.
 */
package app.wechat

internal sealed interface WxAuthResult {
    data class Auth(val errCode: Int, val code: String?) : WxAuthResult
}
