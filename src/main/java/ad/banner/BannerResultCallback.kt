/*
 * Forwards every banner outcome to onResult, and on a Failed outcome also ends the container.
 */
package ad.banner

import ads.core.AdOutcome
import ads.core.BannerContainer
import kotlinx.coroutines.CancellableContinuation

internal class BannerResultCallback(
    private val job: CancellableContinuation<*>,
    private val onResult: (AdOutcome) -> Unit,
    private val container: BannerContainer,
) : (AdOutcome) -> Unit {

    override fun invoke(outcome: AdOutcome) {
        // Read before onResult, which may resume the continuation. Active at that point means
        // release(); otherwise fail().
        val wasActive = job.isActive
        onResult(outcome)
        if (outcome is AdOutcome.Failed) {
            if (wasActive) container.release() else container.fail()
        }
    }
}
