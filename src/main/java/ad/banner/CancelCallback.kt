/*
 * Serves as a handler that receives an optional cancellation cause.
 */
package ad.banner

import ads.core.BannerContainer
import kotlinx.coroutines.TimeoutCancellationException

/**
 * 取消回调：按取消原因（超时或取消）上报后释放容器。
 */
class CancelCallback(private val reporter: AdEventReporter?, private val container: BannerContainer) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Only a TimeoutCancellationException maps to timeout. A null cause or any other throwable
        // reports cancelled, and the container is released in both cases.
        reporter?.report(if (cause is TimeoutCancellationException) "timeout" else "cancelled")
        container.releaseAll()
    }
}
