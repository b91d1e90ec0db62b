/*
 * The one error type of the network layer: the envelope code (or a local code: -1 network or bad
 * address, -2 unusable response, -4 account changed during the call), the message to show, and
 * the HTTP status when the server answered.
 */
package app.net

class ApiException(
    val code: Int,
    message: String,
    val status: Int? = null,
) : Exception(message) {
    override val message: String
        get() = super.message.orEmpty()

    /** True when the session token was refused, so a refreshed token may succeed. */
    fun authRequired(): Boolean = ErrorClassifier.isUnauthorized(this)
}
