/*
 * Cancellation callback that tracks "timeout" for a timeout cause and "cancelled" for any other or
 * null cause, then releases the container.
 */
package ad.windmill

import ads.reward.AdContainerView
import kotlinx.coroutines.TimeoutCancellationException

internal class CancelHandler(
        private val tracker: AdEventTracker?,
        private val container: AdContainerView,
    ) : (Throwable?) -> Unit {
        override fun invoke(cause: Throwable?) {
            tracker?.track(if (cause is TimeoutCancellationException) "timeout" else "cancelled")
            container.release()
        }
    }
