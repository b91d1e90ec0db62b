/*
 * Maps a WeChat error code to a user message naming the action. Code 0 gives an empty string, and
 * unlisted codes give a generic failure.
 */
package app.wechat

internal fun errorMessage(code: Int, action: String): String = when (code) {
    0 -> ""
    -2 -> "已取消$action"
    -4 -> "你拒绝了授权，无法完成$action"
    -5 -> "当前微信版本不支持$action，请升级微信后重试"
    -6 -> "微信校验应用签名失败，请确认安装的是官方包（或联系客服）"
    else -> "${action}失败，请稍后重试"
}
