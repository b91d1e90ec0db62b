/*
 * Handles the end of a splash request given an optional cause. It marks accountInfo finished,
 * reports the end event and stops the timeout job.
 */
package ad.banner

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException

private class SplashCancelHandler(
    private val accountInfo: AccountInfo,
    private val eventLogger: AdEventLogger?,
    private val timeoutJob: Ref.ObjectRef<Job?>
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        accountInfo.tryFinish()
        // A TimeoutCancellationException is reported as timeout; any other cause, null included,
        // as cancelled.
        eventLogger?.report(when (cause) {
            is TimeoutCancellationException -> "timeout"
            else -> "cancelled"
        })
        timeoutJob.element?.cancel()
    }
}
