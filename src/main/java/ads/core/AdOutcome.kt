/*
 * Lists the results an ad attempt can end in; the deferred, blocked and failed cases carry a
 * reason plus a short code that defaults per case.
 */
package ads.core

sealed interface AdOutcome {
    data class Displayed(val requestId: String) : AdOutcome
    data class Rewarded(val eventId: String?) : AdOutcome
    data object Completed : AdOutcome
    data object Skipped : AdOutcome
    data class Interrupted(val eventId: String? = null) : AdOutcome
    data class Deferred(val reason: String, val code: String = "page_not_ready") : AdOutcome
    data class Blocked(val reason: String, val code: String = "policy_denied") : AdOutcome
    data class Failed(val reason: String, val code: String = "sdk_failed") : AdOutcome
}
