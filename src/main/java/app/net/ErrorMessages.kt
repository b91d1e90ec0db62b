/*
 * Turns an ApiException into the text shown to the user. Code -1 always gets the fixed
 * connection-failure text. Otherwise the server's message is used when it is not blank, and a
 * generic text carrying the code is used when it is. Every other function here, including those in
 * TextFormat, returns format's result.
 */
package app.net

/** Turns a failed call into the text shown to the user. */
object ErrorMessages {
    /**
     * The branch order matters: code -1 wins even over a non-blank message. For example, code 500
     * with a blank message gives the fallback text with 500 in it.
     */
    fun format(error: ApiException): String = when {
        error.code == -1 -> "网络连接失败，请检查网络后重试"
        error.message.isNotBlank() -> error.message
        else -> "请求失败（${error.code}），请稍后重试"
    }

    // The same text under the names other callers read.
    fun describe(error: ApiException): String = format(error)

    fun messageFor(error: ApiException): String = format(error)

    fun messageOf(error: ApiException): String = format(error)

    fun userText(error: ApiException): String = format(error)
    fun message(error: ApiException): String = format(error)

    fun text(error: ApiException): String = format(error)
    fun toMessage(error: ApiException): String = format(error)
    fun toUserMessage(error: ApiException): String = format(error)

    object TextFormat {
        fun describe(error: ApiException): String = format(error)

        fun format(error: ApiException): String = ErrorMessages.format(error)

        fun toMessage(error: ApiException): String = ErrorMessages.format(error)
    }
}
