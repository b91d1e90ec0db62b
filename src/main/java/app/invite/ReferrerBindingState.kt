/*
 * Immutable snapshot of the referrer-binding screen's loading, input, submit, error and exit
 * flags.
 */
package app.invite

data class ReferrerBindingState(
    val loading: Boolean = true,
    val code: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val complete: Boolean = false,
    val loggedOut: Boolean = false,
    val verifyRequired: Boolean = false,
)
