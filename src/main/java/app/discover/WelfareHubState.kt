/*
 * The welfare block's state as WelfareViewModel publishes it: the summary, the claim whose result
 * is shown, the running action and the one-off message. The screens read it under their own names,
 * kept here as read-only views of the same fields.
 */
package app.discover

import app.model.WelfareClaim
import app.model.WelfareSummary

data class WelfareHubState(
    val isInitialLoading: Boolean = true,
    val summary: WelfareSummary? = null,
    val loadError: String? = null,
    val isSubmitting: Boolean = false,
    /** The kind and target of the claim being submitted. */
    val actionKey: Pair<String, String>? = null,
    val successClaim: WelfareClaim? = null,
    val messageText: String? = null,
    val adClosedCount: Int = 0,
) {
    val isLoading: Boolean get() = isInitialLoading
    val isWelfareLoading: Boolean get() = isInitialLoading
    val isRefreshing: Boolean get() = isInitialLoading
    val isBusy: Boolean get() = isSubmitting
    val error: String? get() = loadError
    val errorMessage: String? get() = loadError
    val welfareError: String? get() = loadError
    val welfareStatus: WelfareSummary? get() = summary
    val rewardClaim: WelfareClaim? get() = successClaim
    val pendingMessage: String? get() = messageText
    val message: String? get() = messageText

    fun welfareSummary(): WelfareSummary? = summary
}

/** The welfare state under the names of the home and welfare screens. */
typealias DiscoverFilter = WelfareHubState
