/*
 * On cancellation of an interstitial request, it clears the account and reports the cause. It
 * reports timeout for a TimeoutCancellationException and cancelled for any other cause, including
 * null. Finally it cancels the pending job.
 */
package ad.banner

import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException

internal class InterstitialCancelCallback(
    private val account: AccountInfo,
    private val reporter: AdEventReporter?,
    private val pending: Job,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        account.clear()
        reporter?.report(if (cause is TimeoutCancellationException) "timeout" else "cancelled")
        pending.cancel()
    }
}
